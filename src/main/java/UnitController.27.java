/**
 * 单位控制器
 */
class UnitController implements GridMetrics
{
    public int                  view;
    
    public int                  speed;
    
    public static int           maxSpeed                = 100;
    
    public static int           FRAME_DELAY             = 20;
    
    public static int           sightRange              = 176;
    
    public static int           BOUNCE_LIMIT            = 512;
    
    public int                  flags;
    
    public int                  kills;
    
    int                         delay;
    
    /** 目标设定判断 */
    boolean                     hasTarget;
    
    int                         timer;
    
    /** 区块触发标志位 */
    int                         cellHeight;
    
    int                         idleCount;
    
    static Unit                 leader                  = null;
    
    static int                  actionCount2;
    
    static final int            MAX_MOVES             = GridMetrics.cellCount;
    
    static final int            MAX_TRIES            = GridMetrics.cellCount;
    
    static int                  cameraX;
    
    /** 粒子数据：[0]x [1]y [2]x速度 [3]y速度 [6]落地y */
    public static int[][]       paletteTable;
    
    
    
    /**
     * 更新粒子
     */
    public void updateParticles()
    {
        if( UnitController.mode2 == 4 || UnitController.mode2 == 5 )
        {
            KeyCodes seq2 = owner.sprite.sequence;
            int flags = seq2.getModuleFlags( owner.sprite.sequenceIndex, owner.sprite.frameIndex );
            KeyCodes seq3 = seq2;
            GameEngine.markerCount = seq3.countMarkers( flags, -1 );
            int[] markers = ( GameEngine.markerCount <= 0 ) ? null : seq3.getMarkerCoords( flags, GameEngine.markerBuffer, 0, -1 );
            if( GameEngine.markerCount < 2 )
            {
                // 没有足够的标记点
                iconX = -1;
            }
            else
            {
                // 当前动画帧变化时重新计算
                if( flags != iconX )
                {
                    // Caches the module flags, so the path node is added only once per animation
                    // frame. Setting -1 above forces a re-add when markers come back.
                    iconX = flags;
                    
                    // 加上单位坐标
                    for( int i = 0; i < GameEngine.markerCount; ++i )
                    {
                        // Positions are fixed point with 256 per pixel, and adding 128 rounds to
                        // the nearest pixel: posX 640 gives 768 >> 8 = 3. This converts the shared
                        // marker buffer to world pixels in place.
                        markers[i * 2] += owner.posX + 128 >> 8;
                        markers[i * 2 + 1] += owner.posY + 128 >> 8;
                    }
                    
                    // 根据标记点设置跟随结点队列
                    addPathNode( markers[2], markers[3], markers[1], owner.direction );
                }
            }
        }
        
        for( int i = 0; i < paletteTable.length; ++i )
        {
            if( paletteTable[i] == null )
                continue;
            // 移动粒子
            paletteTable[i][0] += paletteTable[i][2] + 128 >> 8;
            // Moves the particle with the old velocity; gravity takes effect on the next update.
            paletteTable[i][1] += paletteTable[i][3] + 128 >> 8;
            

            // 重力
            paletteTable[i][3] += 256;
            
            // 反弹
            if( paletteTable[i][1] >= paletteTable[i][6] )
            {
                paletteTable[i][1] = paletteTable[i][6];
                // Reverses the fall and keeps a third of the speed, truncated toward zero: 3000
                // becomes -1000. The particle is dropped once the bounce speed is 512 or less.
                paletteTable[i][3] = -paletteTable[i][3] / 3;
                if( Math.abs( paletteTable[i][3] ) <= 512 )
                {
                    removeParticle( i );
                }
            }
        }
    }
    
    /**
     * 绘制粒子
     */
    public void drawParticles()
    {
        GameCanvas.graphics.setColor( 0xFEB121 );
        for( int i = 0; i < paletteTable.length; ++i )
        {
            if( paletteTable[i] == null )
                continue;
            int x = paletteTable[i][0] - 1 - SpriteAnimator.cellState[0][13];
            int y = paletteTable[i][1] - 1 - SpriteAnimator.loopEndTicks( 0 );
            // Alternates a 2x1 and a 1x2 dot on each tick.
            if( ( GameCanvas.tickCount & 1 ) == 0 )
            {
                GameCanvas.fillRect( GameCanvas.graphics, x, y, 2, 1 );
            }
            else
            {
                GameCanvas.fillRect( GameCanvas.graphics, x, y, 1, 2 );
            }
        }
    }
    
    /**
     * Remove a particle
     * 移除一个粒子
     * 
     * @param  index  index of the particle
     *                粒子索引
     */
    public void removeParticle(int index)
    {
        if( UnitController.paletteTable == null )
            return;
        
        if( UnitController.paletteTable[index] == null )
            return;
        
        // A null slot is skipped by both loops, so clearing it during updateParticles is harmless.
        UnitController.paletteTable[index] = null;
    }

    /**
     * 获取碰撞点坐标
     */
    public void getCorners( int[] coords )
    {
    	computeCorners( coords, false );
    }

    /**
     * 计算碰撞点坐标
     */
    public void computeCorners( int[] coords, boolean isSlide )
    {
        // Uses the fixed marker sequence 42 with the owner's frame. coords needs at least 8
        // entries. If the frame has no markers, coords is left unchanged.
        KeyCodes seq = GameEngine.stageTable[42];
        int index = owner.frameIndex;
        int seqIndex = 42;
        

        KeyCodes d = seq;
        GameEngine.markerCount = d.countMarkers( index, -1 );
        int[] p = ( GameEngine.markerCount <= 0 ) ? null : d.getMarkerCoords( index, GameEngine.markerBuffer, 0, -1 );
    	
    	if( p == null ) {
            return;
    	}
    	
    	// 碰撞点1
    	coords[0] = ( owner.posX + 128 >> 8 ) + p[0]; coords[1] = ( owner.posY + 128 >> 8 ) + p[1];
    	// 碰撞点2
    	coords[2] = ( owner.posX + 128 >> 8 ) + p[2]; coords[3] = ( owner.posY + 128 >> 8 ) + p[3];
    	// 碰撞点3
    	coords[4] = ( owner.posX + 128 >> 8 ) + p[4]; coords[5] = ( owner.posY + 128 >> 8 ) + p[5];
    	// 碰撞点4
    	coords[6] = ( owner.posX + 128 >> 8 ) + p[6]; coords[7] = ( owner.posY + 128 >> 8 ) + p[7];
    }
    

    
    public void handleState( Unit lm )
    {
        // Only behavior 1 has handling here; other values are ignored.
        switch( lm.behavior.behavior )
        {
        case 1:
            bounceOffWalls( lm );
            break;
        default:
            break;
        }
    }
    
    public void bounceOffWalls( Unit lm )
    {
        computeCorners( owner.attrA, true );
        // n is the side opposite the owner's direction, and corner is that side's first x,y pair.
        // For n = 1, corner = 2 and corner - 1 = 1.
        int n = owner.direction + 2 & 3;
        int currentX = lm.posX + 128 >> 8;
        int currentY = lm.posY + 128 >> 8;
        int corner = ( owner.direction + 2 & 3 ) * 2;
        if( n == 0 || n == 2 )
        {
            if( n == 0 )
            {
                if( currentX > owner.attrA[corner + 0] )
                {
                    lm.behavior.behavior = 2;
                    // The distance between the two corners along the crossed axis is stored as a
                    // short; checkBoundary later reads it, doubled, as its release distance.
                    owner.delay2 = (short)( owner.attrA[corner + 0] - owner.attrA[corner + 4] );
                }
            }
            else
            {
                if( currentX < owner.attrA[corner + 0] )
                {
                    lm.behavior.behavior = 2;
                    owner.delay2 = (short)( owner.attrA[corner - 2] - owner.attrA[corner + 0] );
                }
            }
            if( lm.behavior.behavior == 2 )
            {
                lm.angle = snapAngle( lm.direction ) << 8;
            }
        }
        else
        {
            if( n == 1 )
            {
                if( currentY < owner.attrA[corner + 1] )
                {
                    lm.behavior.behavior = 2;
                    owner.delay2 = (short)( owner.attrA[corner - 1] - owner.attrA[corner + 1] );
                }
            }
            else
            {
                if( currentY > owner.attrA[corner + 1] )
                {
                    lm.behavior.behavior = 2;
                    owner.delay2 = (short)( owner.attrA[corner + 1] - owner.attrA[corner - 1] );
                }
            }
        }

        if( lm.behavior.behavior == 2 )
        {
            int angle = owner.angle;
            int delta = GameCanvas.sinOf( GameCanvas.lookAngle - angle ) * owner.delay2 + 128 >> 8;
            lm.behavior.beginSlide();
            lm.behavior.frozen = true;
            GameEngine.setWaitTicks( 250 );
        }
        getCorners( owner.attrA );
    }

    public boolean tryAttach( Unit lm )
    {
        // Only the leader can attach, and it cannot while actionCount2 is 2 or while it is frozen.
        if( lm != UnitController.leader )
            return false;
        if( UnitController.actionCount2 == 2 )
            return false;
        
        if( lm.behavior.frozen )
            return false;
        if( lm.behavior.behavior == 1 )
            return true;
        
        // The low 4 bits give one of 16 facings, and owner.direction * 4 maps the 4 sides onto the
        // same scale. A difference of 6..10 means roughly facing the owner, for example 12 against
        // side 1 (4).
        int angleFrame = lm.sprite.sequenceIndex & 0xF;
        int diff = Math.abs( angleFrame - owner.direction * 4 );
        if( diff >= 6 && diff <= 10 )
        {
            lm.direction = (byte)( owner.direction * 4 + 8 & 0xF );
            int currentX = lm.posX + 128 >> 8;
            int currentY = lm.posY + 128 >> 8;
            int targetX = currentX + ( ( ( lm.behavior.delay / 2 + 128 >> 8 ) * GameCanvas.sinOf( lm.angle + 128 >> 8 ) + 128 ) >> 8 );
            int targetY = currentY + ( ( ( lm.behavior.delay / 2 + 128 >> 8 ) * GameCanvas.sinOf( GameCanvas.lookAngle - ( lm.angle + 128 >> 8 ) ) + 128 ) >> 8 );
            // (i + k) & 7 wraps around the four corners. With direction 3, i = 6 and the segment
            // runs through pairs 6,7 and 0,1.
            int i = owner.direction * 2;
            computeCorners( owner.attrA, true );
            if( GameCanvas.traceSegment( currentX, currentY, targetX, targetY, 
                    owner.attrA[(i + 0) & 0x7], owner.attrA[(i + 1) & 0x7], owner.attrA[(i + 2) & 0x7], owner.attrA[(i + 3) & 0x7] ) == 1 )
            {
                if( owner.direction == 0 || owner.direction == 2 )
                {
                    if( owner.direction == 0 )
                        --lm.direction;
                    else
                        ++lm.direction;
                    lm.direction &= 0xF;
                    
                    // Within 30 pixels of an edge, the unit is pushed until it is 33 away. With a
                    // gap of 10 that is (33 - 10) << 8 = 5888 fixed-point units.
                    if( targetY - owner.attrA[(i + 1) & 0x7] < 30 )
                    {
                        lm.posY += 33 - ( targetY - owner.attrA[(i + 1) & 0x7] ) << 8;
                    }
                    else if( owner.attrA[(i + 3) & 0x7] - currentY < 30 )
                    {
                        lm.posY -= 33 - ( owner.attrA[(i + 3) & 0x7] - currentY ) << 8;
                    }
                }
                lm.angle = snapAngle( lm.direction ) << 8;
                
                lm.updateAnimation();
                
                lm.behavior.behavior = 1;
                lm.behavior.interactTarget = owner;
                lm.behavior.gridHeight = lm.angle;
                lm.behavior.beginWalk();
                return true;
            }
            getCorners( owner.attrA );
            return false;
        }
        return false;
    }

    public void onIdle( Unit lm )
    {
    }

    /**
     * 检测是否进入区块
     */
    public boolean checkZoneHit( Unit lm )
    {
        if( lm == null )
            return false;
        
        if( GameEngine.areaTable == null )
            return false;
        
        if( iconHeight < 0 || ( GameEngine.areaTable == null || GameEngine.areaTable[iconWidth] == null ) )
            return false;
        
        // 5个short类型数据一组；前四个分别表示区域的坐标、宽、高
        int base = iconHeight * 5;
        short xx = GameEngine.areaTable[iconWidth][base + 0], yy = GameEngine.areaTable[iconWidth][base + 1], ww = GameEngine.areaTable[iconWidth][base + 2], 
              hh = GameEngine.areaTable[iconWidth][base + 3];
        
        int x = lm.posX + 128 >> 8;
        int y = lm.posY + 128 >> 8;
        
        // Right and bottom edges are exclusive.
        if( x < xx || y < yy || x >= xx + ww || y >= yy + hh )
        {
            lm.behavior.interactTarget = null;
            return false;
        }
        
        if( GameEngine.currentMenu != -1 && GameEngine.currentAngle == 360 )
        {
            if( lm.behavior.interactTarget == GameEngine.pendingTarget )
            {
                GameEngine.clearSelection();
            }
        }
        
        if( GameEngine.currentMenu == -1 )
        {
            // One bit per cellHeight per level makes the trigger fire once. Java masks int shifts
            // to 5 bits, so cellHeight 32 would share bit 0.
            if( ( GameEngine.clearedFlags[GameEngine.currentLevel] >> cellHeight & 0x1 ) == 1 ) // 禁止反复触发
            {
                lm.behavior.interactTarget = null;
                return false;
            }
            
            // 记录触发并显示对话框
            GameEngine.setTimer( 8000 ); GameEngine.setDelay( 8000, 0 );
            GameEngine.clearedFlags[GameEngine.currentLevel] |= ( 0x1 << cellHeight );
            ++GameEngine.stageCount;
            GameEngine.showDialog( 3, -1, false );
        }
        
        lm.behavior.interactTarget = null;
        return true;	
    }
    
    /**
     * 根据边界处理单位所处坐标
     */
    public void checkBoundary()
    {
    	// Releases (behavior = 0) once the owner has moved more than twice delay2 beyond the bound
    	// on the side set by boundDirection.
    	int D = owner.delay2 * 2;
        if( boundDirection == 0 || boundDirection == 2 )
        {
            if( boundDirection == 0 )
            {
                if( ( owner.posX + 128 >> 8 ) - boundX > D ) behavior = 0;
            }
            else
            {
        		if( boundX - ( owner.posX + 128 >> 8 ) > D ) behavior = 0;
            }
        }
        else
        {
            if( boundDirection == 1 )
            {
                if( boundY - ( owner.posY + 128 >> 8 ) > D ) behavior = 0;
            }
            else
            {
        		if( ( owner.posY + 128 >> 8 ) - boundY > D ) behavior = 0;
            }
        }
    }

    public int iconX;
    public int behavior;
    public int iconWidth;
    public int iconHeight;
    public static int         mode2;
    public static int boundX, boundY, boundDirection;

    public Unit                 owner;

    /**
     * Compares unrounded posX and posY, so the x1..y2 arguments must use the same fixed-point
     * units. Touching edges count as overlapping.
     */
    public static final boolean overlaps( Unit lm, int x1, int y1, int x2, int y2 )
    {
        int bx1 = lm.posX - lm.hitLeft;
        int by1 = lm.posY - lm.cooldown2;
        int bx2 = bx1 + lm.delay2;
        int by2 = by1 + lm.animFrame;
        
        if( bx2 < x1 )
            return false;
        
        if( bx1 > x2 )
            return false;
        
        if( by2 < y1 )
            return false;
        
        if( by1 > y2 )
            return false;
        
        return true;
    }
}

/**
 * The type of UnitController.levelData. Nothing reads or writes a member of it yet.
 */
class LevelData {
}

/**
 * Fixed integer lists: five pairs, aliases naming the very same arrays, a combined list, a triple,
 * and rangeAll, which begins with rangeSix's ten values and adds nine more.
 */
interface LookupTables {
    int[] pairA = {1, 8};
    int[] pairB = {2, 14};
    int[] pairC = {3, 10};
    int[] pairD = {4, 12};
    int[] pairE = {5, 11};
    int[] pairAAlias = pairA;
    int[] pairBAlias = pairB;
    int[] pairCAlias = pairC;
    int[] pairDAlias = pairD;
    int[] pairEAlias = pairE;
    int[] pairsAll = {1, 8, 2, 14, 3, 10, 4, 12, 7, 9, 13, 15};
    int[] tripleList = {5, 11, 18};
    int[] rangeSix = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    int[] rangeAll = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 5, 3, 4, 1, 2, 16, 17, 18, 19};
}

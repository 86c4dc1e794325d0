/**
 * The type of UnitController.asset. Nothing reads or writes a member of it yet.
 */
class Asset {
}

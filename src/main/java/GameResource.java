/**
 * The type of UnitController.resource. Nothing reads or writes a member of it yet.
 */
class GameResource {
}

/**
 * Implemented by UnitController (its part 7: the per-tick unit update and its move states). No
 * code calls a controller through this type or calls part 7's methods through a unit's
 * controller, so it declares no members.
 */
interface Behavior {
}

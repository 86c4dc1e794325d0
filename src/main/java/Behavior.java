/**
 * Implemented by UnitController (its per-tick unit update and its move states). No code calls a
 * controller through this type or calls those methods through a unit's controller, so it
 * declares no members.
 */
interface Behavior {
}

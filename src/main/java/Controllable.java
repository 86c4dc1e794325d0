/**
 * Implemented by UnitController (its path steps, jumps and portals on the tile grid). No code
 * calls a controller through this type or calls those methods through a unit's controller, so
 * it declares no members.
 */
interface Controllable {
}

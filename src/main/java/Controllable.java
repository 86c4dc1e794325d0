/**
 * Implemented by UnitController (its part 15: path steps, jumps and portals on the tile grid). No
 * code calls a controller through this type or calls part 15's methods through a unit's
 * controller, so it declares no members.
 */
interface Controllable {
}

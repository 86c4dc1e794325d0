/**
 * An entity on the map, driven by its UnitController.
 */
class Unit {
}

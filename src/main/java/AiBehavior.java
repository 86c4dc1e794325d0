/**
 * Implemented by UnitController (its AI choices, pursuit, charge and escape). The one
 * member is what other units call through a unit's controller.
 */
interface AiBehavior {
    boolean isActionable(boolean forced);
}

package co.elsavia.core.model;

/**
 * A beacon region of a visit; touchpoints name it by its id.
 */
public class RVBeaconRegion extends RVObject {
}

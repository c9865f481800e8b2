// Stand-in for the DIF web framework: marker of a stage object.
package pt.bratevex.dif.dem.interfaces;

/**
 * A stage instance. Marker only: the code passes stages around as this type.
 */
public interface IStageInstance {
}

/**
 * Marker interface that adds nothing beyond Constants; Command implements it.
 */
public interface Action extends Constants {
}

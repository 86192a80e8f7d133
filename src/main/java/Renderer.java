/**
 * Declares an empty final class with no fields or methods, so its instances hold no state.
 */
public final class Renderer {

}

/**
 * Adds no members to Renderable; it only tags a Renderable as a layer.
 */
public interface Layer extends Renderable {
	
}

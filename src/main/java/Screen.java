/** A screen the scene runs on its own states: started once per game, then updated and painted each frame. */
public interface Screen {
    void start();

    void update();

    /**
     * Called each frame after update, with the Painter for that frame.
     */
    void paint(Painter g);
}

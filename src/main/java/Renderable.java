/** Constants shared by the card games' engine. */
public interface Renderable {
	// spades partners sit opposite each other
	int[][] teamSeats = {{0, 2}, {1, 3}};
	/**
	 * Hand cards are compared with this value directly, so it must follow the card encoding.
	 */
	byte queenOfSpades = 11;
}

/** Card encoding (suit * 13 + face), hand search and sorting, and the engine's log lines. */
public final class CardUtil {

	// suit: 0 spades, 1 diamonds, 2 clubs, 3 hearts
	public static byte getSuit(byte card) {
		return card < 0 ? -1 : (byte)(card / 13);
	}

	// ace high for tricks: two 0 ... king 11, ace 12
	public static byte getRank(byte card) {
		// Worked values: ace, face 0, gives (0 + 12) % 13 = 12; two, face 1, gives 0; king, face
		// 12, gives 11.
		return card < 0 ? -1 : (byte)((card % 13 + 12) % 13);
	}

	// ace 0, two 1 ... king 12
	public static byte getFaceIndex(byte card) {
		return card < 0 ? -1 : (byte)(card % 13);
	}

	public static byte makeCard(byte suit, byte face) {
		return (byte)(suit * 13 + face);
	}

	public static int indexOf(byte card, byte[] cards, int count) {
		for(int slot = 0; slot < count; ++slot) {
			if(cards[slot] == card) {
				return slot;
			}
		}

		return -1;
	}

	/**
	 * Groups the first count cards by suit, each suit in descending face order (byFace) or
	 * descending trick rank; empty slots go to the end.
	 */
	public static void sortCards(byte[] cards, int count, boolean byFace) {
		sort(cards, count, byFace, false);
	}

	/**
	 * Orders a gin hand in ascending face order, grouped by suit so runs sit together, or with
	 * byFace grouped by face so sets sit together; empty slots go to the end.
	 */
	public static void sortForGin(byte[] cards, int count, boolean byFace) {
		sort(cards, count, byFace, true);
	}

	private static void sort(byte[] cards, int count, boolean byFace, boolean gin) {
		for(int slot = 1; slot < count; ++slot) {
			byte card = cards[slot];
			int key = sortKey(card, byFace, gin);
			int index = slot - 1;

			// Strictly greater keeps cards with equal keys in their order. Only empty slots tie,
			// since card keys are distinct.
			while(index >= 0 && sortKey(cards[index], byFace, gin) > key) {
				cards[index + 1] = cards[index];
				--index;
			}

			cards[index + 1] = card;
		}

	}

	private static int sortKey(byte card, boolean byFace, boolean gin) {
		if(card < 0) {
			// Above every card key, which are at most 51, so empty slots sort after all cards.
			return 1000;
		}

		if(gin) {
			// By face the key is face * 4 + suit, so the four aces take keys 0 to 3. Otherwise the
			// card code orders by suit, then ascending face.
			return byFace ? getFaceIndex(card) * 4 + getSuit(card) : card;
		}

		// Descending within a suit: the ace of spades by rank gives 0 * 13 + 12 - 12 = 0 and sorts
		// first.
		return getSuit(card) * 13 + 12 - (byFace ? getFaceIndex(card) : getRank(card));
	}

	public static void logDebug(Object source, String text) {
		System.out.println(new StringBuffer().append(className(source)).append(": ").append(text).toString());
	}

	public static void logWarning(Object source, String text) {
		System.out.println(new StringBuffer().append(className(source)).append(" WARNING: ").append(text).toString());
	}

	private static String className(Object source) {
		return source == null ? "null" : source.getClass().getName();
	}
}

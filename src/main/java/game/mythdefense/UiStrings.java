package game.mythdefense;

/**
 * The Russian text table (language index 4). Its text is not part of this source tree, so it
 * holds the English table's entries, index for index.
 */
public class UiStrings {
	public static final String[] texts = GameStrings.texts;
}

package game.mythdefense;

/**
 * The Japanese text table (language index 5). Its text is not part of this source tree, so it
 * holds the English table's entries, index for index.
 */
public class LocalizedText {
	public static final String[] entries = GameStrings.texts;
}

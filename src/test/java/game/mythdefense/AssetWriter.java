package game.mythdefense;

import game.engine.IndexTable;
import game.engine.ResourceCodec;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Makes the game's assets from the plain description in src/test/resources/layouts.txt (its head
 * says the format): placeholder images drawn with java.awt, the .tree layouts written with the
 * game's own ResourceCodec.writeFile, and copied files. Run from the project folder, after a build:
 * java -cp target/classes:target/test-classes game.mythdefense.AssetWriter
 * src/test/resources/layouts.txt src/main/assets
 */
public class AssetWriter {
	/** Block words and their keys among the root's children. */
	private static final Map<String, Integer> KINDS = Map.of("sprite", 1, "button", 39, "rtext", 40);
	/** Field names and the keys they are written under; frames sets frames per line and in all. */
	private static final Map<String, int[]> FIELDS = Map.ofEntries(
			Map.entry("x", new int[] {7}), Map.entry("y", new int[] {8}), Map.entry("px", new int[] {5}),
			Map.entry("py", new int[] {6}), Map.entry("sx", new int[] {26}), Map.entry("sy", new int[] {27}),
			Map.entry("frames", new int[] {11, 12}), Map.entry("w", new int[] {16}), Map.entry("h", new int[] {15}),
			Map.entry("center", new int[] {28}), Map.entry("resample", new int[] {9}), Map.entry("tex", new int[] {10}),
			Map.entry("size", new int[] {19}), Map.entry("fcolor", new int[] {20}), Map.entry("shadow", new int[] {21}),
			Map.entry("shadowsize", new int[] {22}), Map.entry("align", new int[] {24}), Map.entry("maxw", new int[] {41}));
	/** Width and height of each image made here, the texture location of a block without tex. */
	private static final Map<String, int[]> SIZES = new HashMap<>();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		File root = new File(args[1]);
		String[] trees = null;
		List<String[]> blocks = new ArrayList<>();
		for (String line : expand(Files.readAllLines(Paths.get(args[0])))) {
			String[] w = line.split("\\s+");
			switch (w[0]) {
			case "image":
				SIZES.put(w[1], image(new File(root, w[1]), line.split("\\s+", 7)));
				break;
			case "copy":
				File to = new File(root, w[2]);
				to.getParentFile().mkdirs();
				Files.copy(Paths.get(w[1]), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
				break;
			case "tree":
				writeTree(root, trees, blocks);
				trees = w[1].split(",");
				blocks = new ArrayList<>();
				break;
			default:
				blocks.add(w);
			}
		}
		writeTree(root, trees, blocks);
	}

	/** Drops comments and blank lines, and unrolls repeat blocks with {i} = 0..n-1. */
	private static List<String> expand(List<String> lines) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).replaceAll("#.*", "").trim();
			if (line.startsWith("repeat ")) {
				int end = i + 1;
				while (!lines.get(end).trim().equals("end")) end++;
				for (int n = 0; n < Integer.parseInt(line.substring(7)); n++) {
					for (String body : expand(lines.subList(i + 1, end))) out.add(body.replace("{i}", "" + n));
				}
				i = end;
			} else if (line.length() > 0) {
				out.add(line);
			}
		}
		return out;
	}

	/** One layout: a key-0 root holding the path strings (key 4) and a node per block. */
	private static void writeTree(File root, String[] trees, List<String[]> blocks) {
		if (trees == null) return;
		IndexTable table = new IndexTable(8000, 10, 10, 10, 300, 1000);
		int top = table.findSlot((byte) 0, 0);
		List<String> strings = new ArrayList<>();
		for (String[] b : blocks) {
			int block = table.setSlot((byte) (int) KINDS.get(b[0]), top, 0);
			if (!b[1].equals("-")) {
				if (!strings.contains(b[1])) {
					strings.add(b[1]);
					table.putString((byte) 4, b[1].getBytes(), 0, (byte) b[1].length(), top);
				}
				table.putInt((byte) 4, strings.indexOf(b[1]), block);
			}
			boolean location = false;
			for (int i = 2; i < b.length; i++) {
				String[] field = b[i].split("=");
				location |= field[0].equals("tex");
				for (String value : field[1].split(",")) {
					for (int key : FIELDS.get(field[0])) table.putInt((byte) key, Long.decode(value).intValue(), block);
				}
			}
			// The engine scales a texture location with the image, so a zero one would cut a scaled
			// image: without tex a block takes the whole image.
			if (!location && SIZES.containsKey(b[1])) {
				for (int v : new int[] {0, 0, SIZES.get(b[1])[0], SIZES.get(b[1])[1]}) table.putInt((byte) 10, v, block);
			}
		}
		for (String tree : trees) {
			File file = new File(root, tree);
			file.getParentFile().mkdirs();
			if (ResourceCodec.writeFile(file.getPath(), 2, table, top) != 0) throw new IllegalStateException(tree);
		}
	}

	/**
	 * image path frameW frameH shape[/size] colours [words]: frames in rows (';') of columns (','),
	 * a word a frame ('|', or one for all).
	 */
	private static int[] image(File file, String[] w) throws Exception {
		int fw = Integer.parseInt(w[2]), fh = Integer.parseInt(w[3]);
		String[] shape = w[4].split("/"), rows = w[5].split(";");
		String[] words = w.length > 6 ? w[6].split("\\|") : new String[] {""};
		int cols = rows[0].split(",").length, size = shape.length > 1 ? Integer.parseInt(shape[1]) : 0;
		boolean jpg = file.getName().endsWith(".jpg");
		BufferedImage img = new BufferedImage(fw * cols, fh * rows.length, jpg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		for (int r = 0; r < rows.length; r++) {
			String[] colours = rows[r].split(",");
			for (int c = 0; c < cols; c++) {
				Color colour = new Color((int) Long.parseLong(colours[c], 16), colours[c].length() > 6);
				int sw = size > 0 ? size : fw, sh = size > 0 ? size : fh, x = c * fw + (fw - sw) / 2, y = r * fh + (fh - sh) / 2;
				int line = Math.max(2, Math.min(sw, sh) / 10);
				g.setColor(colour);
				g.setStroke(new BasicStroke(line));
				switch (shape[0]) {
				case "rect": g.fillRect(x, y, sw, sh); break;
				case "box": g.drawRect(x + line / 2, y + line / 2, sw - line, sh - line); break;
				case "round": g.fillOval(x, y, sw, sh); break;
				case "ring": g.drawOval(x + line / 2, y + line / 2, sw - line, sh - line); break;
				case "diamond": g.fillPolygon(new Polygon(new int[] {x + sw / 2, x + sw, x + sw / 2, x}, new int[] {y, y + sh / 2, y + sh, y + sh / 2}, 4)); break;
				case "tri": g.fillPolygon(new Polygon(new int[] {x + sw / 2, x + sw, x}, new int[] {y, y + sh, y + sh}, 3)); break;
				default: throw new IllegalArgumentException(w[4]);
				}
				String word = words[Math.min(r * cols + c, words.length - 1)];
				if (word.length() > 0) {
					// The word takes the colour that reads best on the frame's own colour.
					boolean light = colour.getRed() * 299 + colour.getGreen() * 587 + colour.getBlue() * 114 > 150000;
					g.setColor(light ? Color.BLACK : Color.WHITE);
					int points = (int) (fh * 0.6f);
					do {
						g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, points--));
					} while (g.getFontMetrics().stringWidth(word) > fw * 0.9f && points > 6);
					g.drawString(word, c * fw + (fw - g.getFontMetrics().stringWidth(word)) / 2,
							r * fh + (fh + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2);
				}
			}
		}
		file.getParentFile().mkdirs();
		if (!ImageIO.write(img, jpg ? "jpg" : "png", file)) throw new IllegalStateException(file.getPath());
		return new int[] {img.getWidth(), img.getHeight()};
	}
}

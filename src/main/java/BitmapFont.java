public class BitmapFont {
	public static BitmapFont loadFont(String path) {
		return new BitmapFont();
	}

	public BitmapFont() {
	}

	public Label createLabel(String text) {
		return null;
	}
}

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class UiStyle {
	public static int screenWidth;
	public static int screenHeight;
	public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * This must stay below boldFont, since statics initialise in text order. It is the row pitch
	 * every screen uses, even when drawing in the smaller fonts.
	 */
	public static int lineHeight = UiStyle.boldFont.getHeight();
	/**
	 * Zero until SplashCanvas.layout fills it in.
	 */
	public static int linesPerScreen;
	public final static String[] emoticonTexts = {":-))", ":-)", ";-)", ":-(", ":-X"};
	public final static String[] emoticonImages = {"/e1.png", "/e0.png", "/e2.png", "/e3.png", "/e4.png"};

	
    //split the text at spaces into lines no wider than maxWidth; a leading <B> tag is repeated on every line
    public static String[] wrapText(String text, Font font, int maxWidth)
    {
    	Vector lines = new Vector();
    	
    	if (text == null) {
    		return null;
    	}
    	
    	boolean isBoldTxt = false;
		String strText = text;
		if (strText.startsWith("<B>")) {
			isBoldTxt = true;
			strText = strText.substring(3);
		}

    	int idx = 0;
    	int idxSpace = -1;
    	int strLen;
    	int start = 0;
    	String newLine;
    	boolean loop = true;
    	
    	// Empty text ends on the first pass and yields one empty line, which InfoCanvas uses as a
    	// blank spacer row.
    	strLen = strText.length();

    	//loop through the rest of the message to get all the characters
    	while (loop) {
    		//save the last position of space
    		idx = idxSpace;
    		
    		//if this is the last space then exit reading the string
    		if (idxSpace == strLen - 1) {
    			// The loop only ends here, with idx equal to strLen - 1, so the final line after
    			// the loop runs to the end of the text.
    			loop = false;
    			break;
    		}

    		//search for any space after idx
    		idxSpace = strText.indexOf(' ', idxSpace + 1);

    		//if there is no more space, set the Space Index to the last character
    		if (idxSpace == -1) {
    			idxSpace = strLen - 1;
    		}

    		//now get the width of the substring from the start to the Space Index
    		int strWraplen = font.substringWidth(strText, start, idxSpace - start);

    		//check if substring is wider than the maxWidth; a first word wider than that ends at its space
    		if (strWraplen > maxWidth && idx >= start) {
    			// The line keeps its trailing space. For "ab cd ef" where "ab cd" is too wide, idx
    			// is 2 and the line is "ab ".
    			newLine = strText.substring(start, idx + 1);
    			if (isBoldTxt == true) {
    				newLine = "<B>" + newLine;
    			}
    			lines.addElement(newLine);
    			start = idx + 1;
    		}
    	}

    	//add the remaining string to the Vector
    	newLine = strText.substring(start, idx + 1);
    	if (isBoldTxt == true) {
    		newLine = "<B>" + newLine;
    	}
    	lines.addElement(newLine);
    	
    	String[] result = new String[lines.size()];
    	for (idx = 0; idx < result.length; idx++) {
    		result[idx] = (String)lines.elementAt(idx);
    	}
    	
    	return result;
    }
}

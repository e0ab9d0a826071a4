package android.common;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Sort keys for names written in Chinese: each Chinese character is replaced by its pinyin
 * (lower case, without tones), other characters stay, so names sort in alphabetical order.
 */
public class ChinesePinyinUtility {

	private final HanyuPinyinOutputFormat _format = new HanyuPinyinOutputFormat();

	public ChinesePinyinUtility() {
		_format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		_format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		_format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public String getSortKey(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder key = new StringBuilder(text.length() * 3);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String[] pinyins = null;
			if (c > 127) {
				try {
					pinyins = PinyinHelper.toHanyuPinyinStringArray(c, _format);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					throw new IllegalStateException(e);
				}
			}
			// A character with several readings sorts by its first one.
			if (pinyins != null && pinyins.length > 0) {
				key.append(pinyins[0]);
			} else {
				key.append(c);
			}
		}
		return key.toString();
	}
}

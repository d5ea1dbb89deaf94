// Stand-in for the taobe.tec.jcc Chinese converter jar (not served by Maven Central): hands each
// conversion on to the served opencc4j library.
package taobe.tec.jcc;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.IOException;

public class JChineseConvertor {
	private static JChineseConvertor sInstance;

	/**
	 * The original loads its dictionary here and reports a failure as IOException.
	 */
	public static synchronized JChineseConvertor getInstance() throws IOException {
		if (sInstance == null)
			sInstance = new JChineseConvertor();
		return sInstance;
	}

	/** Traditional to simplified. */
	public String t2s(String text) {
		return ZhConverterUtil.toSimple(text);
	}

	/** Simplified to traditional. */
	public String s2t(String text) {
		return ZhConverterUtil.toTraditional(text);
	}
}

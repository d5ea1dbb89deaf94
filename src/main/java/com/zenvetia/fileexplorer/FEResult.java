package com.zenvetia.fileexplorer;

import java.io.Serializable;

/**
 * What the file explorer hands back in the "FERESULT" extra: the chosen paths in the order they
 * were picked, and the recognition language of the caller (0 when none was given).
 */
public class FEResult implements Serializable {
	private static final long serialVersionUID = 1L;

	public String[] mAllPath;
	public int mLanguage;
}

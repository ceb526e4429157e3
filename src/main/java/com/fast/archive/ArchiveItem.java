/*
 * Archive entry described by its path and a stream of its bytes.
 */
package com.fast.archive;

import java.io.IOException;
import java.io.InputStream;

public abstract class ArchiveItem {
	public abstract String getPath();
	public abstract InputStream getInput() throws IOException;
}

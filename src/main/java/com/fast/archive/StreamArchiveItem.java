/*
 * Archive item backed by a stream the caller supplies, which getInput returns as is. With the
 * one-argument constructor the stream stays null until setInput is called.
 */
package com.fast.archive;

import java.io.IOException;
import java.io.InputStream;

public class StreamArchiveItem extends ArchiveItem{
	
	private String path;
	private InputStream input;
	
	
	public StreamArchiveItem(String path){
		this.path = path;
	}
	
	public StreamArchiveItem(String path,InputStream input){
		this.path = path;
		this.input = input;
	}
	
	@Override
	public String getPath() {
		return path;
	}
	
	public void setInput(InputStream input) {
		this.input = input;
	}

	@Override
	public InputStream getInput() throws IOException {
		return input;
	}

}

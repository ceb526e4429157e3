package com.fast.archive;

import com.fast.tool.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * Archive editing model: items come from an optional source jar, added items override entries by
 * path, and save writes a new jar merging both.
 */
public abstract class ArchiveFile {
	public static ArchiveFile jar(File file) throws IOException {
		return new JarArchiveFile(file);
	}

	public static ArchiveFile jar() throws IOException {
		return new JarArchiveFile();
	}

	/**
	 * 通过路径查找项目文件
	 * 
	 * @param path
	 * @return
	 */
	public abstract ArchiveItem item(String path);

	/**
	 * 通过流来添加一个项
	 * 
	 * @param path
	 * @param input
	 * @return
	 */
	public ArchiveFile add(String path, InputStream input) {
		add(new StreamArchiveItem(path, input));
		return this;
	}

	/**
	 * 添加一个项目
	 * 
	 * @param item
	 * @return
	 */
	public abstract ArchiveFile add(ArchiveItem item);

	
	/**
	 * 删除一个项目
	 * @param item
	 * @return
	 */
	public abstract ArchiveFile remove(ArchiveItem item);

	/**
	 * 保存文件到目标路径
	 * 
	 * @param file
	 * @throws IOException 
	 */
	public abstract void save(File file) throws IOException;
	
	
	/**
	 * 关闭文件,如果是打开压缩文件,则关闭真实的文件句柄
	 * @throws IOException 
	 */
	public abstract void close() throws IOException;


	/**
	 * Free-form settings; JarArchiveFile reads the "comment" key as the output jar comment when
	 * saving.
	 */
	private Map<String, String> infos = new HashMap<>();

	/**
	 * 设置一些设置信息
	 * @param key
	 * @param value
	 * @return
	 */
	public ArchiveFile set(String key,String value){
		infos.put(key, value);
		return this;
	}
	
	public Map<String, String> params(){
		return infos;
	}
	
	public static class JarArchiveFile extends ArchiveFile {
		public static final String COMMENT="comment";
		
		private JarFile inFile;

		private JarArchiveFile(File file) throws IOException {
			inFile = new JarFile(file);
		}

		private JarArchiveFile() {
		}

		/**
		 * Path-to-item overlay over the source jar: a cached or added item wins, a null value
		 * means removed, and a miss with a source jar creates and caches a lazy JarArchiveItem.
		 */
		private Map<String, ArchiveItem> map = new HashMap<String, ArchiveItem>() {

			@Override
			public ArchiveItem get(Object key) {
				// A key mapped to null (removed) stays removed.
				if (super.containsKey(key)) {
					return super.get(key);
				}
				
				if (inFile != null) {
					JarEntry entry = inFile.getJarEntry((String) key);
					// getJarEntry returns null for an unknown path, which has no item.
					if (entry == null)
						return null;
					ArchiveItem item = new JarArchiveItem(inFile, entry);
					put(item.getPath(), item);
					return item;
				}
				return null;
			}

		};

		@Override
		public ArchiveItem item(String path) {
			return map.get(path);
		}

		@Override
		public ArchiveFile add(ArchiveItem item) {
			map.put(item.getPath(), item);
			return this;
		}
		
		@Override
		public ArchiveFile remove(ArchiveItem item) {
			// a null value marks the path as removed when saving
			map.put(item.getPath(), null);
			return this;
		}

		@Override
		public void save(File file) throws IOException {
			// Source entries keep their original order; replaced ones are written in place and new
			// ones are appended afterwards.
			JarOutputStream outputStream = new JarOutputStream(new FileOutputStream(file));
			if (inFile != null) {
				Enumeration<JarEntry> entries = inFile.entries();

				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();
					if (map.containsKey(entry.getName())) {
						// Removing from the map here stops the item being written a second time by
						// the loop that appends remaining items.
						ArchiveItem item = map.remove(entry.getName());
						// A null value was put by remove(), so this source entry is dropped from
						// the output.
						if (item != null) {
							outputStream.putNextEntry(new ZipEntry(item.getPath()));
							IO.write(item.getInput(), outputStream);
						}
					} else {
						// Reuses the source entry's metadata, keeping its original name and
						// attributes; the compressed size is left to the new compression.
						entry.setCompressedSize(-1);
						outputStream.putNextEntry(entry);
						IO.write(inFile.getInputStream(entry), outputStream);
					}
				}
			}

			// Anything still in the map is a path not found in the source jar, so those are
			// appended; HashMap order makes the
			// append order unspecified.
			for (ArchiveItem item : map.values()) {
				if (item != null) {
					outputStream.putNextEntry(new ZipEntry(item.getPath()));
					IO.write(item.getInput(), outputStream);
				}
			}

			if(params().containsKey(COMMENT)){
				outputStream.setComment(params().get(COMMENT));
			}
			// The source jar is closed before the output stream, so this instance cannot read
			// source entries after save.
			close();
			outputStream.close();	
		}

		@Override
		public void close() throws IOException {
			if(inFile != null)inFile.close();
		}
		
		
	}

	/**
	 * Inner (non-static) class, so creating one needs an enclosing ArchiveFile instance; reads
	 * lazily from the shared JarFile, which must still be open when getInput is called.
	 */
	public class JarArchiveItem extends ArchiveItem {

		@Override
		public String getPath() {
			return entry.getName();
		}

		@Override
		public InputStream getInput() throws IOException {
			return file.getInputStream(entry);
		}

		private JarEntry entry;
		private JarFile file;

		public JarArchiveItem(JarFile file, JarEntry entry) {
			this.entry = entry;
			this.file = file;
		}

		public boolean isDirectory() {
			return entry.isDirectory();
		}

	}
}

/*
 * Stand-in for the APK expansion zip library: the entries of an expansion zip, read through
 * java.util.zip. A stored entry also gives a file descriptor over its bytes inside the zip.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

	public HashMap<String, ZipEntryRO> mHashMap = new HashMap<String, ZipEntryRO>();
	public HashMap<File, ZipFile> mZipFiles = new HashMap<File, ZipFile>();

	public ZipResourceFile(String zipFileName) throws IOException {
		File file = new File(zipFileName);
		ZipFile zip = new ZipFile(file);
		mZipFiles.put(file, zip);
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			ZipEntryRO ro = new ZipEntryRO(zipFileName, file, entry.getName());
			ro.mMethod = entry.getMethod();
			ro.mCRC32 = entry.getCrc();
			ro.mCompressedLength = entry.getCompressedSize();
			ro.mUncompressedLength = entry.getSize();
			mHashMap.put(entry.getName(), ro);
		}
	}

	public static final class ZipEntryRO {
		public final File mFile;
		public final String mFileName;
		public final String mZipFileName;
		public int mMethod;
		public long mCRC32;
		public long mCompressedLength;
		public long mUncompressedLength;

		public ZipEntryRO(String zipFileName, File file, String fileName) {
			mFileName = fileName;
			mZipFileName = zipFileName;
			mFile = file;
		}

		/** A descriptor over the entry's data; only stored (uncompressed) entries can be read so. */
		public AssetFileDescriptor getAssetFileDescriptor() throws IOException {
			RandomAccessFile raf = new RandomAccessFile(mFile, "r");
			try {
				// Walk the local headers from the start of the zip up to this entry's data.
				long offset = 0;
				while (Integer.reverseBytes(raf.readInt()) == 0x04034b50) {
					raf.seek(offset + 18);
					long compressed = Integer.reverseBytes(raf.readInt()) & 0xffffffffL;
					raf.seek(offset + 26);
					int nameLength = Short.reverseBytes(raf.readShort()) & 0xffff;
					int extraLength = Short.reverseBytes(raf.readShort()) & 0xffff;
					byte[] name = new byte[nameLength];
					raf.readFully(name);
					long data = offset + 30 + nameLength + extraLength;
					if (new String(name, "UTF-8").equals(mFileName)) {
						return new AssetFileDescriptor(ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY),
								data, mUncompressedLength);
					}
					offset = data + compressed;
					raf.seek(offset);
				}
			} finally {
				raf.close();
			}
			throw new IOException("no stored entry " + mFileName + " in " + mZipFileName);
		}
	}
}

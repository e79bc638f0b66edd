/*
 * Returns a per-installation id: if the file INSTALLATION in the app's files folder is missing, a
 * random UUID is written there as UTF-8, and then the whole file is read back. The class lock
 * stops concurrent first calls from both writing; I/O errors become RuntimeException.
 */
package com.solvovex.sixxcx.PollingUtil;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * 安装标识：第一次调用时随机生成，保存在应用自己的文件中，以后每次返回同一个值。
 */
public class Installation {

	private static final String INSTALLATION = "INSTALLATION";

	public static synchronized String id(Context context) {
		File file = new File(context.getFilesDir(), INSTALLATION);
		try {
			if (!file.exists()) {
				FileOutputStream out = new FileOutputStream(file);
				out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
				out.close();
			}
			RandomAccessFile in = new RandomAccessFile(file, "r");
			byte[] bytes = new byte[(int) in.length()];
			in.readFully(bytes);
			in.close();
			return new String(bytes, "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

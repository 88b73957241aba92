/*
 * Guesses a file's charset from its leading byte-order mark. It falls back to GBK when no mark
 * matches, the file is empty, or reading fails.
 */
package com.cyvolio.share.subtitle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class EncodingDetector {

	public static String detectEncoding(File file) {
		String encoding = "GBK";

		byte[] bom = new byte[3];
		BufferedInputStream bis = null;
		
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			bis.mark(0);
			// A file shorter than three bytes leaves the unread slots zero; the two UTF-16 checks
			// look only at the first two bytes.
			int readContent = bis.read(bom, 0, 3);
			System.out.println("字节大小：" + readContent);

			//读取到文件头
			if (readContent != -1) {
				//判断是否含有unicode bom
				if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
					encoding = "UTF-16LE";
				}else if (bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
					encoding = "UTF-16BE";
				} else if (bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB
						&& bom[2] == (byte) 0xBF) {
					encoding = "UTF-8";
				}
				// Reset and close here; the finally block closes the stream on every other path.
				bis.reset();
				bis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return encoding;
	}
}

/*
 * File-system helpers that measure sizes, delete trees or old files, and read text from a file, a
 * directory or the app's assets. The directory methods recurse through listFiles, calling
 * themselves on each child, and the readers all end in readFileText except the asset reader. The
 * delete and read methods catch and log errors through LogTool; the booleans then return false and
 * the readers return what they gathered, or null for assets.
 */
package igs.android.protocol.other;

import android.content.Context;

import igs.android.protocol.tool.LogTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

public class FileUtil {
	/**
	 * 计算文件（文件夹）大小
	 * @param file The file or directory
	 * @return 文件大小
	 */
	public static double computeSizeMb(File file) {
		double size = 0;
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				size += computeSizeMb(f);
			}
		}
		else {
			// Bytes divided by 1024 twice give mebibytes, so 3145728 bytes is 3.0; a directory's
			// size is the sum of its children's.
			size = file.length() / 1024.0 / 1024.0;
		}
		return size;
	}
	
	/**
	 * 删除指定的文件夹及其子文件（夹）
	 */
	public static boolean deleteRecursively(String fileName) {
		boolean deleted = true;
		try {
			File file = new File(fileName);
			if (file.exists()) {
				if (file.isDirectory()) {
					for (File child : file.listFiles()) {
						deleted = deleteRecursively(child.getAbsolutePath());
					}
				}
				// The directory is deleted after its children, since File.delete removes only
				// empty directories.
				deleted = deleted && file.delete();
			}
		} catch (Exception e) {
			LogTool.printException("删除文件" + fileName + "发生未知异常！",e);
			deleted = false;
		}
		return deleted;
	}

	/**
	 * Deletes plain files under fileName last modified more than deltaDay days ago and leaves
	 * directories in place; returns false if any deletion fails or throws.
	 */
	public static boolean deleteHistoryFiles(String fileName, int deltaDay) {
		boolean flag = true;
		try {
			File file = new File(fileName);
			if (file.exists()) {
				if (file.isDirectory()) {
					for (File f : file.listFiles()) {
						// One failed child keeps the result false.
						flag = deleteHistoryFiles(f.getAbsolutePath(), deltaDay) && flag;
					}
				}
				else {
					// The cutoff is now minus deltaDay days; 24L makes the product a long, so 30
					// days gives 2592000000 ms without int overflow.
					if (file.lastModified() < (Calendar.getInstance(Locale.getDefault()).getTimeInMillis()
							- deltaDay * 24L * 60 * 60 * 1000)) {
						flag = file.delete();
					}
				}
			}
		} catch (Exception e) {
			LogTool.printException("删除历史文件" + fileName + "发生未知异常！====deltaDays::" + deltaDay,e);
			flag = false;
		}
		return flag;
	}

	/**
	 * 读取文件的内容
	 */
	public static String readFileTextByPath(String fileName) {
		return readFileText(new File(fileName));
	}

	public static String readFileText(File file) {
		StringBuilder sb = new StringBuilder();
		if (file != null) {
			String line = null;
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(file));
				while ((line = reader.readLine()) != null) {
					// readLine strips line terminators, so the lines are joined with no
					// separators.
					sb.append(line);
				}
			}
			catch (IOException e) {
				// After an IO error the text read so far is still returned.
				LogTool.printException("读取文件的内容发生IO异常！file::" + file.getAbsolutePath());
			}
			finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						LogTool.printException("关闭文件读取流发生IO异常！");
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 获取指定文件路径下指定后缀的文件内容并且拼接
	 */
	public static String readFilesBySuffix(String dirPath, final String suffix) {
		StringBuilder sb = new StringBuilder();
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().endsWith(suffix);
			}
		};
		File dirFile = new File(dirPath);
		// listFiles returns null when the path is not a readable directory, which yields an empty
		// string.
		File[] files = dirFile.listFiles(filter);
		if (files != null) {
			for (File file : files) {
				String txt = readFileText(file);
				sb.append(txt);
			}
		}
		return sb.toString();
	}

	public static String readAssetText(Context context, String fileName, String encoding) {
		String result = null;
		InputStream is = null;
		try {
			is = context.getAssets().open(fileName);
			// The buffer is sized by available() and filled with a single read, whose byte count
			// is logged.
			byte[] bytes = new byte[is.available()];
			LogTool.println("从assets中读取到的字节数为：" + is.read(bytes));
			result = new String(bytes, encoding);
		} catch (Exception e) {
			LogTool.printException("根据文件名称读取assets中文件的内容发生未知异常！====context::" + context + "==fileName::" + fileName
					+ "==encoding::" + encoding,e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogTool.printException("关闭文件读取流发生IO异常！====fileName::" + fileName);
				}
			}
		}
		return result;
	}

}

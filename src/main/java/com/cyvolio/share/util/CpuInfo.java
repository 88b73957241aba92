package com.cyvolio.share.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.regex.Pattern;

/**
 * Reads core count and maximum frequency from sysfs to classify the device.
 */
public class CpuInfo {
	/**
	 * Gets the number of cores available in this device, across all processors.
	 * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
	 * 
	 * @return The number of cores, or 1 if failed to get result
	 */
	public static int countCpuCores() {
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					// Check if filename is "cpu", followed by a number
					if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
						return true;
					}
					return false;
				}

			});
			// Return the number of cores (virtual CPU devices)
			return files.length;
		} catch (Exception e) {
			// Default to return 1 core
			return 1;
		}
	}

	/**
	 * 得到CPU最高频率
	 */
	public static int readMaxCpuFreq() {
		int result = 0;
		BufferedReader br = null;
		FileReader fr = null;
		try {
			// Only cpu0 is read, and the value is in kHz. Any read or parse failure leaves the
			// result at 0.
			fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
			br = new BufferedReader(fr);
			String text = br.readLine();
			result = Integer.parseInt(text.trim());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fr != null) {
					fr.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 判断是否为高端机型
	 */
	public static boolean isHighEndDevice() {
		int cpuNum = CpuInfo.countCpuCores();
		int cpuFreq = CpuInfo.readMaxCpuFreq();
		// 1000000 kHz is 1 GHz. A failed frequency read (0) always makes this false.
		return cpuNum >= 2 && cpuFreq >= 1000000;
	}
}

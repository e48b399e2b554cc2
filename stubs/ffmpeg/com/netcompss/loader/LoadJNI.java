/*
 * Replacement of the ffmpeg library the publisher calls: instead of a native ffmpeg it runs the
 * machine's ffmpeg program (the command's first word) in the work folder, with the program's
 * output written to vk.log there. It never throws; a failed run shows in vk.log and in the
 * missing output file.
 */
package com.netcompss.loader;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LoadJNI {

	public void run(String[] command, String workFolder, Context context) {
		File log = new File(workFolder, "vk.log");
		try {
			Process process = new ProcessBuilder(command).directory(new File(workFolder)).redirectErrorStream(true)
					.redirectOutput(log).start();
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			try (FileWriter w = new FileWriter(log, true)) {
				w.write(e.toString());
			} catch (IOException ignored) {
			}
		}
	}
}

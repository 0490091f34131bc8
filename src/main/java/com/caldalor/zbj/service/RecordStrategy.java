/*
 * Recording contract: prepare, start and stop capture, sample the amplitude, expose the output
 * file path, and delete the previous file.
 */
package com.caldalor.zbj.service;

public interface RecordStrategy {
	public void ready();

	public void start();

	public void stop();

	public double getAmplitude();

	public String getFilePath();

	public void deleteOldFile();
}

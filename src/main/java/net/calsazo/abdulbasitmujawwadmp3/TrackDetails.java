/*
 * Plain holder of three tag strings, each null when the file lacks that tag.
 */
package net.calsazo.abdulbasitmujawwadmp3;

/**
 * Tags read from an audio file.
 */
public class TrackDetails {
	public String artist;
	public String album;
	public String year;
}

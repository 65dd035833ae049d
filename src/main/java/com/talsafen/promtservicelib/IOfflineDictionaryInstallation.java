/*
 * Declares the operations an offline dictionary installation offers: reading its config, date,
 * version, URL and total size, listing directions with an installed flag, checking whether it is
 * empty, valid or complete, and working out the files to install for a set of directions or to
 * delete for one direction. Most queries can throw IOException; close does cleanup.
 */
package com.talsafen.promtservicelib;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Incapsulates basic offline dictionary operations.
 */
public interface IOfflineDictionaryInstallation {
    
    /**
     * Adds an installed flag to PMTUtils.Direction; the constructor is package-private, so only
     * code in this package builds these.
     */
    public class DirectionInfo extends PMTUtils.Direction {
        public boolean installed;
        
        DirectionInfo(int inDir, int outDir, boolean installed) {
            super(inDir, outDir);
            this.installed = installed;
        }
    }
    
    /**
     * Describes one file by name, with its unpacked size and its zipped size.
     */
    public class FileInfo {
        public int size;
        public int zippedSize;
        public String fileName;
        
        FileInfo(String fileName, int size, int zippedSize) {
            this.fileName = fileName;
            this.size = size;
            this.zippedSize = zippedSize;
        }
    }
    
    /**
     * Does a cleanup.
     */
    void close();
    
    OfflineDictionary2Config getConfig() throws IOException;
    
    String getDate() throws IOException;
    
    ArrayList<DirectionInfo> getDirections() throws IOException;
    
    ArrayList<FileInfo> getFilesToDelete(PMTUtils.Direction direction) throws IOException;
    
    ArrayList<FileInfo> getFilesToInstall(ArrayList<PMTUtils.Direction> directions) throws IOException;

    long getSize() throws IOException;

    String getURL() throws IOException;
    
    String getVersion() throws IOException;
    
    boolean hasAllDirectionsInstalled() throws IOException;

    boolean isEmpty() throws IOException;
    
    boolean isValid();
    
}

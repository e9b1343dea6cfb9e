/*
 * Wraps a found resource together with the path reported for it: either a File from downloaded
 * packages or an AssetFileDescriptor from bundled assets. getType decides which from the object's
 * runtime class, and the content readers use that to read text or a bitmap from the right source.
 * The two static create methods build instances, one per source, and the constructor rejects a
 * null resource or path.
 */
package com.galvenor.appgratis.core.ressources;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvenor.appgratis.core.webservice.ResponseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Scanner;

import org.apache.commons.compress.utils.IOUtils;

public class Ressource<T> 
{
    protected String path;
    protected T ressource;
    
    protected Ressource(T ressource, String path)
    {
        if(ressource == null)
        {
            throw new NullPointerException("Null ressource");
        }
        
        if(path == null)
        {
            throw new NullPointerException("Null path");
        }
        
        this.path = path;
        this.ressource = ressource;
    }
    
    public T getRessource()
    {
        return ressource;
    }
    
    public String getPath()
    {
        return path;
    }
    
    /**
     * Through the create factories, T is always File or AssetFileDescriptor, so the exception is
     * reached only by a subclass passing another type.
     */
    public RessourceType getType()
    {
        RessourceType type;
        
        if(ressource instanceof File)
        {
            type = RessourceType.PACKAGE;
        }
        else if(ressource instanceof AssetFileDescriptor)
        {
        	type = RessourceType.ASSET;
        }
        else
        {
        	throw new IllegalStateException("Unknown ressource type");
        }
        
        return type;
    }
    
    public String getContentAsString() throws IOException
    {
    	String content;
    	RessourceType type = getType();
    	
        if(type == RessourceType.PACKAGE)
        {
            File file = (File) getRessource();
            
            content = readFile(file);
        }
        else if(ressource instanceof AssetFileDescriptor)
        {
        	AssetFileDescriptor asset = (AssetFileDescriptor) getRessource();
        	
            content = readAssetAsString(asset);
        }
        else
        {
        	throw new IllegalStateException("Unknown ressource type");
        }
        
        return content;
    }
    
    public Bitmap getContentAsBitmap() throws IOException
    {
    	Bitmap image;
    	RessourceType type = getType();
    	
        if(type == RessourceType.PACKAGE)
        {
        	// For a File resource the path is File.getPath, so this decodes the same file.
        	// BitmapFactory returns null if the data cannot be decoded.
        	image = BitmapFactory.decodeFile(getPath());
        }
        else if(ressource instanceof AssetFileDescriptor)
        {
        	AssetFileDescriptor asset = (AssetFileDescriptor) getRessource();
        	
            image = readAssetAsBitmap(asset);
        }
        else
        {
        	throw new IllegalStateException("Unknown ressource type");
        }
        
        return image;
    }
    
    private String readAssetAsString(AssetFileDescriptor asset) throws IOException
    {
    	// The stream covers only this asset's bytes. The whole asset is read into memory, and the
    	// stream is closed even if conversion fails.
    	FileInputStream is = asset.createInputStream();
    	
    	try
    	{
    		return ResponseHelper.asString(IOUtils.toByteArray(is));
    	}
    	finally
    	{
    		is.close();
    	}
    }
    
    private Bitmap readAssetAsBitmap(AssetFileDescriptor asset) throws IOException
    {
    	FileInputStream is = asset.createInputStream();
    	
    	try
    	{
    		return ResponseHelper.asBitmap(IOUtils.toByteArray(is));
    	}
    	finally
    	{
    		is.close();
    	}
    }
    
    private String readFile(File file) throws IOException
    {
        // The file length serves only as an initial capacity hint, cast to int.
        StringBuilder text = new StringBuilder((int) file.length());
        Scanner scanner = new Scanner(file);
        
        String newLine = System.getProperty("line.separator");

        try 
        {
            while (scanner.hasNextLine()) 
            {
                // Every line, including the last, gets the platform separator, so line endings are
                // normalized. With "\n" as the separator, "a\r\nb" becomes "a\nb\n".
                text.append(scanner.nextLine() + newLine);
            }
        } 
        finally 
        {
            scanner.close();
        }
        
        return text.toString();
    }
    
    public static Ressource<File> create(File ressource)
    {
        return new Ressource<File>(ressource, ressource.getPath());
    }
    
    public static Ressource<AssetFileDescriptor> create(AssetFileDescriptor ressource, String assetPath)
    {
        return new Ressource<AssetFileDescriptor>(ressource, assetPath);
    }
    
    public static enum RessourceType
    {
        ASSET,
        PACKAGE
    }
}

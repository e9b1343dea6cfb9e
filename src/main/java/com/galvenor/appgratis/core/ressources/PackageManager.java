/*
 * Stores downloaded resource packages under the app's internal files directory and finds resources
 * there or, failing that, among the assets and resources bundled with the app. A single shared
 * instance first loads the list of installed PackageInfo entries from a serialized store file,
 * then reads from Parameters which asset extensions get an extra suffix. writePackage moves an
 * unpacked temp directory into its final place, records the entry and rewrites the store.
 * getRessource tries locale directories from most to least specific, checking the files directory
 * before the assets at each step, and stops at the first match the FileDepth allows. Read and
 * write paths are both built by getRessourcePath.
 */
package com.galvenor.appgratis.core.ressources;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.ParametersKeys;
import com.galvenor.appgratis.core.locale.LocaleHelper;
import com.galvenor.appgratis.core.parameters.Parameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PackageManager 
{
    public static final String FILE_ANDROID_ASSET = "file:///android_asset/";
    public static final String FILE_INTERNAL_PACKAGE = "file://";
    
    protected static final String PACKAGE_MANAGER_FILE_NAME = "package_manager.store";
    
    protected static PackageManager instance;
    
    /**
     * Creates the instance lazily under the class lock. Once it exists, any later context argument
     * is ignored.
     */
    public static synchronized PackageManager getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new PackageManager(context);
        }
        
        return instance;
    }
    
    protected Context context;
    protected List<PackageInfo> packages;
    /**
     * Extensions, each compared with its leading dot, whose asset paths get avoidCompressExtension
     * appended before lookup.
     */
    protected List<String> compressedExtensions = new ArrayList<String>();
    protected String avoidCompressExtension;
    
    protected PackageManager(Context context)
    {
        if(context == null)
        {
            throw new NullPointerException("Null context");
        }
        
        // Keeps the application context rather than the caller's, because this singleton outlives
        // any activity.
        this.context = context.getApplicationContext();
        
        try 
        {
            readFromFile();
            readDataFromParameters();
        }
        finally
        {
            // readFromFile handles its own errors and leaves packages null when nothing was
            // loaded. This finally also covers an exception from readDataFromParameters, so
            // packages is never null after construction.
            if(packages == null)
            {
                packages = new ArrayList<PackageInfo>();
            }
        }
    }

    public synchronized void readDataFromParameters()
	{
    	readCompressedExtensionsFromParameters();
    	avoidCompressExtension = Parameters.getInstance(context).get(ParametersKeys.COMPRESSED_ASSETS_APPENED_EXTENSION, ".acc");
	}
    
	private void readCompressedExtensionsFromParameters()
	{
		// With the default "", split yields one empty entry. That entry can never match, since
		// appendNonCompressExtensionIfNeeded compares against substrings that start with ".".
		// Entries are not trimmed, so " .png" would never match ".png".
		String[] extensions = Parameters.getInstance(context).get(ParametersKeys.COMPRESSED_ASSETS_EXTENSIONS, "").split(",");
		
		compressedExtensions = new ArrayList<String>(Arrays.asList(extensions));
	}

	private void readFromFile()
    {
    	FileInputStream fis = null;
    	ObjectInputStream ois = null;
    	
    	try 
    	{
			// A missing store, as on the first run, raises FileNotFoundException and is skipped
			// without logging. Any other failure, including a bad cast of the stored object, is
			// logged and leaves packages unchanged.
			fis = new FileInputStream(new File(new File(getRootPackagesPath()), PACKAGE_MANAGER_FILE_NAME));
			ois = new ObjectInputStream(fis);
			
			List<PackageInfo> storedPackages = (List<PackageInfo>) ois.readObject();
			
			if(storedPackages != null)
			{
				packages = storedPackages;
			}
		} 
    	catch (FileNotFoundException e) 
    	{
		} 
    	catch (Exception e) 
    	{
    		Logger.error("Error while reading packages in package manager", e);
		}
    	finally
    	{
    		try 
    		{
    			if(ois != null)
    			{
    				ois.close();
    			}
    			
    			if(fis != null)
    			{
    				fis.close();
    			}
			}
    		catch (Exception e) 
    		{
			}
    	}
    }
    
    private void saveToFile()
    {
    	FileOutputStream fos = null;
    	ObjectOutputStream oos = null;
    	
    	try 
    	{
			// Truncates and rewrites the whole store with the full list on every save. If the
			// ressources directory does not exist yet, opening fails and only a log entry is made.
			fos = new FileOutputStream(new File(new File(getRootPackagesPath()), PACKAGE_MANAGER_FILE_NAME));
			oos = new ObjectOutputStream(fos);
			
			// Serializes under the same lock used by add and by the lookups, so the list cannot
			// change while it is being written.
			synchronized (packages) 
			{
				oos.writeObject(packages);
			}
		} 
    	catch (Exception e) 
    	{
    		Logger.error("Error while saving packages into package manager", e);
		}
    	finally
    	{
    		try 
    		{
    			if(oos != null)
    			{
    				oos.close();
    			}
    			
    			if(fos != null)
    			{
    				fos.close();
    			}
			}
    		catch (Exception e) 
    		{
			}
    	}
    }
    
    /**
     * Requires an existing tempDirectory and moves it as a whole into getDestinationPath. The
     * entry is recorded and saved only after the move succeeds. An entry equal to one already
     * listed is appended again, because add does not check for it.
     */
    public void writePackage(PackageInfo ressource, File tempDirectory) throws IOException
    {
        if(ressource == null)
        {
            throw new NullPointerException("Null ressource, no package info given");
        }
        
        if(tempDirectory == null)
        {
            throw new NullPointerException("Null tempDirectory");
        }
        
        if(!tempDirectory.exists())
        {
            throw new IOException("tempDirectory doesn't exist");
        }
        
        String destinationPath = getDestinationPath(ressource);
        File destinationDirectory = new File(destinationPath);
        
        // Remove any earlier copy first. For STRING, SCENARIO and SKIN the destination is the whole
        // locale directory (e.g. ".../strings/fr-FR/"), so every file of that type and locale is
        // replaced.
        deleteRecursive(destinationDirectory);
        
        // Creates the missing parent directories that the rename below needs.
        destinationDirectory.mkdirs();
        
        // renameTo moves the directory without copying and reports failure by returning false
        // rather than by throwing.
        boolean move = tempDirectory.renameTo(destinationDirectory);
        
        if(!move)
        {
            throw new IOException("Error while moving datas from temp directory to final");
        }
        
        synchronized (packages) 
        {
        	packages.add(ressource);
		}
        
        saveToFile();
    }

    /**
     * Deletes depth first, because a directory can only be deleted once it is empty. A path that
     * does not exist is neither a directory nor deletable, so nothing happens.
     */
    private void deleteRecursive(File fileOrDirectory)
    {
        if(fileOrDirectory == null)
        {
            throw new NullPointerException("Null file");
        }
        
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
            {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }
    
    /**
     * Linear scan under the list lock, matching by PackageInfo.equals.
     */
    public boolean isPackageAlreadyDownloaded(PackageInfo ressource)
    {
        if(ressource == null)
        {
            throw new NullPointerException("Null ressource given");
        }
        
        boolean found = false;
        
        synchronized (packages) 
        {
        	for(PackageInfo temp : packages)
            {
                if(temp.equals(ressource))
                {
                    found = true;
                    break;
                }
            }
		}
        
        return found;
    }
    
    /**
     * Search order for language "fr" and region "FR": package fr-FR, package fr, asset fr-FR,
     * asset fr, package en, asset en, package generic, asset generic, and for SKIN a raw app
     * resource. The fr steps run only below LOCALIZED_STRICT, the en steps only up to
     * DEFAULT_REGION, and the generic steps only for ANYWERE. Returns null when every allowed step
     * misses.
     */
    public Ressource<?> getRessource(String ressourceName, PackageType type, FileDepth depth)
    {
        if(ressourceName == null)
        {
            throw new NullPointerException("Null ressourceName");
        }
        
        if(type == null)
        {
            throw new NullPointerException("Null type");
        }
        
        if(depth == null)
        {
            throw new NullPointerException("Null depth");
        }
        
        String language = LocaleHelper.getPreferedLanguage(context);
        String country = LocaleHelper.getPreferedRegion(context);
        // Used as the locale directory name "en" in the fallback steps.
        final String DEFAULT_REGION = "en";
        
        File ressourceExactLocale = getPackageFile(ressourceName, type, language + "-" + country);
        
        if(ressourceExactLocale != null)
        {
        	return Ressource.create(ressourceExactLocale);
        }
        
        if(depth.getLevel() < FileDepth.LOCALIZED_STRICT.getLevel())
        {
        	File ressourceLanguage = getPackageFile(ressourceName, type, language);
        	
        	if(ressourceLanguage != null)
        	{
        		return Ressource.create(ressourceLanguage);
        	}
        }
        
        String bundleExactLocalePath = getMainBundlePath(ressourceName, type, language + "-" + country);
        AssetFileDescriptor assetExactLocale = getAsset(bundleExactLocalePath, type);
        
        if(assetExactLocale != null)
        {
        	return Ressource.create(assetExactLocale, getAssetPath(bundleExactLocalePath, type));
        }
        
        if(depth.getLevel() < FileDepth.LOCALIZED_STRICT.getLevel())
        {
        	String bundleLanguagePath = getMainBundlePath(ressourceName, type, language);
        	AssetFileDescriptor assetLanguage = getAsset(bundleLanguagePath, type);
        	
        	if(assetLanguage != null)
        	{
        		return Ressource.create(assetLanguage, getAssetPath(bundleLanguagePath, type));
        	}
        }
        
        if(depth.getLevel() <= FileDepth.DEFAULT_REGION.getLevel())
        {
        	File ressourceDefaultRegion = getPackageFile(ressourceName, type, DEFAULT_REGION);
        	
        	if(ressourceDefaultRegion != null)
        	{
        		return Ressource.create(ressourceDefaultRegion);
        	}
        }
        
        if(depth.getLevel() <= FileDepth.DEFAULT_REGION.getLevel())
        {
        	String bundleDefaultRegionPath = getMainBundlePath(ressourceName, type, DEFAULT_REGION);
        	AssetFileDescriptor assetDefaultRegion = getAsset(bundleDefaultRegionPath, type);
        	
        	if(assetDefaultRegion != null)
        	{
        		return Ressource.create(assetDefaultRegion, getAssetPath(bundleDefaultRegionPath, type));
        	}
        }
        
        if(depth == FileDepth.ANYWERE)
        {
        	File ressourceNotLocalized = getPackageFile(ressourceName, type, "generic");

        	if(ressourceNotLocalized != null)
        	{
        		return Ressource.create(ressourceNotLocalized);
        	}
        	
        	String bundleNotLocalizedPath = getMainBundlePath(ressourceName, type, "generic");
        	AssetFileDescriptor assetNotLocalized = getAsset(bundleNotLocalizedPath, type);
        	
        	if(assetNotLocalized != null)
        	{
        		return Ressource.create(assetNotLocalized, getAssetPath(bundleNotLocalizedPath, type));
        	}
        	
        	// Last resort for skins only: a resource compiled into the app, looked up by name.
        	if(type == PackageType.SKIN)
        	{
        		AssetFileDescriptor ressourceDescriptor = getAssetRessource(ressourceName);
        		
        		if(ressourceDescriptor != null)
        		{
        			return Ressource.create(ressourceDescriptor, getRessourceAssetPath(ressourceName));
        		}
        	}
        }
        
        return null;
    }
    
	/**
	 * AssetManager.openFd only opens assets stored uncompressed, so a compressed or absent asset
	 * throws here and counts as not found. For MODEL, a missing index.html is retried as
	 * popup.json.
	 */
	private AssetFileDescriptor getAsset(String path, PackageType type)
    {
		AssetFileDescriptor asset;
        String assetPath = getAssetRelativePath(path, type);
        
        try 
        {
            asset = context.getAssets().openFd(assetPath);
        } 
        catch (IOException e) 
        {
        	asset = null;
        	
        	if(type == PackageType.MODEL)
        	{
        		try 
	            {
	            	String assetJSONPath = getAssetRelativePath(path, type, true);
	                
            		asset = context.getAssets().openFd(assetJSONPath);
	            } 
	            catch (IOException e1) 
	            {
	            }
        	}
        }
        
        return asset;
    }
    
    /**
     * For MODEL the path is a directory, e.g. <files>/ressources/models/fr-FR/home. Its index.html
     * is preferred and its popup.json is the fallback. Other types name the file directly.
     */
    protected File getPackageFile(String ressourceName, PackageType type, String locale)
    {
        String path = getRessourcePath(getRootPackagesPath(), ressourceName, type, locale, false);

        if(type == PackageType.MODEL)
        {
        	path += File.separator + "index.html";
        	File ressourceFile = new File(path);
        	
        	if(ressourceFile.exists())
        	{
        		return ressourceFile;
        	}
        	else
        	{
        		// Strips only "index.html" and keeps the trailing separator, so popup.json ends up
        		// in the same directory.
        		path = path.substring(0, path.length() - "index.html".length());
        		
        		path += "popup.json";
            	File ressourceFileJSON = new File(path);
            	
            	if(ressourceFileJSON.exists())
            	{
            		return ressourceFileJSON;
            	}
            	
            	return null;
        	}
        }
        else
        {
        	File ressourceFile = new File(path);
            
            if(ressourceFile.exists())
            {
                return ressourceFile;
            }
            
            return null;
        }
    }

    /**
     * This is the write path: for STRING, SCENARIO and SKIN it stops at the locale directory, without
     * the resource name.
     */
    protected String getDestinationPath(PackageInfo ressource)
    {
        // For STRING this gives <files>/ressources/strings/fr-FR/ for locale fr-FR. For MODEL it
        // gives <files>/ressources/models/fr-FR/<name>.
        return getRessourcePath(getRootPackagesPath(), ressource.name, ressource.type, ressource.locale, true);
    }
    
    protected String getRootPackagesPath()
    {
        return context.getFilesDir().getPath() + File.separator + "ressources";
    }
    
    /**
     * The path of the asset getAsset opens: for a MODEL without index.html, its popup.json.
     */
    protected String getAssetPath(String mainBundlePath, PackageType type)
    {
        // Probes with openFd and closes at once, so the path reported matches whichever file
        // getAsset actually opened.
        String assetPath = getAssetRelativePath(mainBundlePath, type);
        
        try
        {
            context.getAssets().openFd(assetPath).close();
        }
        catch (IOException e)
        {
            assetPath = getAssetRelativePath(mainBundlePath, type, true);
        }
        
        return FILE_ANDROID_ASSET + assetPath;
    }
    
    protected String getAssetRelativePath(String mainBundlePath, PackageType type)
    {
        return getAssetRelativePath(mainBundlePath, type, false);
    }
    
    /**
     * Example: "ressources/models/fr-FR/home" as MODEL with json false becomes
     * ".../home/index.html". If ".html" is listed in compressedExtensions, it then becomes
     * ".../home/index.html.acc" with the default suffix.
     */
    protected String getAssetRelativePath(String mainBundlePath, PackageType type, boolean json)
    {
        if(type == PackageType.MODEL)
        {
        	if(json)
        	{
        		mainBundlePath += File.separator + "popup.json";
        	}
        	else
        	{
        		mainBundlePath += File.separator + "index.html";
        	}
        }
        
        mainBundlePath = appendNonCompressExtensionIfNeeded(mainBundlePath);
        
        return mainBundlePath;
    }

	private String appendNonCompressExtensionIfNeeded(String mainBundlePath) 
	{
		// The dot is searched across the whole path. If the file name has no dot but a directory
		// does, the substring contains a separator and matches no listed extension.
		int lastDotIndex = mainBundlePath.lastIndexOf(".");
		
		if(lastDotIndex >= 0)
		{
			String extension = mainBundlePath.substring(lastDotIndex);
			
			if(compressedExtensions.contains(extension))
			{
				mainBundlePath += avoidCompressExtension;
			}
		}
		
		return mainBundlePath;
	}
    
    protected String getMainBundlePath(String ressourceName, PackageType type, String locale)
    {
        return getRessourcePath(getRootBundlePath(), ressourceName, type, locale, false);
    }
    
    protected String getRootBundlePath()
    {
        // Relative to the assets root, unlike getRootPackagesPath, which is an absolute filesystem
        // path.
        return "ressources";
    }
    
    protected AssetFileDescriptor getAssetRessource(String ressourceName)
    {
    	AssetFileDescriptor ressourceAsset = null;
    	
    	// With null type and package, getIdentifier resolves only a fully qualified name such as
    	// "pkg:drawable/name". It returns 0 when nothing is found, which the check below treats as
    	// absent.
    	int ressourceId = context.getResources().getIdentifier(ressourceName, null, null);
    	
    	if(ressourceId > 0)
    	{
    		try
    		{
    			ressourceAsset = context.getResources().openRawResourceFd(ressourceId);
    		}
    		catch(Exception e)
    		{
    		}
    	}
    	
    	return ressourceAsset;
    }
    
    protected String getRessourceAssetPath(String ressourceName)
    {
        // Built from the name alone, whatever the resource's real type and location.
        return "file://res/drawable/" + ressourceName;
    }

    /**
     * Checks that the name, type and locale are present before building anything. Empty strings
     * are rejected with a NullPointerException too. Reads always end with the resource name, e.g.
     * root/skins/en/logo.png.
     */
    protected String getRessourcePath(String rootDirectoryPath, String ressourceName, PackageType type, String locale, boolean toWrite)
    {
        if(ressourceName == null || ressourceName.length() == 0)
        {
            throw new NullPointerException("Empty ressourceName");
        }
        
        if(type == null)
        {
            throw new NullPointerException("Null type");
        }
        
        if(locale == null || locale.length() == 0)
        {
            throw new NullPointerException("Null locale");
        }
        
        StringBuilder path = new StringBuilder(rootDirectoryPath);
        
        path.append(File.separator);
        
        switch (type) 
        {
            case MODEL:
                path.append("models");
                break;
            case SCENARIO:
                path.append("scenarios");
                break;
            case SKIN:
                path.append("skins");
                break;
            case STRING:
                path.append("strings");
                break;
            // All four PackageType constants are handled above, so this branch is not taken for
            // them.
            default:
                break;
        }
    
        path.append(File.separator);
        path.append(locale);
        path.append(File.separator);
        
        // When writing STRING, SCENARIO or SKIN, the path ends at the locale directory with a
        // trailing separator, where the lookups look for the files.
        if(!toWrite || (type != PackageType.STRING && type != PackageType.SCENARIO && type != PackageType.SKIN))
        {
            path.append(ressourceName);
        }
        
        return path.toString();
    }
}

/*
 * Installs the app's bundled assets into a directory on disk once. ensureAssets looks for a marker
 * file, and only when it is absent wipes the target tree, copies the asset tree from its root and
 * then writes the marker. Each step returns 0 or a negative code (-1, -5, -9), and the first
 * nonzero code stops the chain and is returned, so a failed copy leaves no marker and is retried
 * on the next call. Renaming the marker makes existing installs look unmarked and forces a fresh
 * copy.
 */
package com.cyvolio.share.util;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetCopier {
	
	final String markerFileName = "end_1_4_4_9.dat";
	Logger logger = new Logger(AssetCopier.class);
	
	public int ensureAssets( AssetManager manager, String webroot )
	{
		int ret = 0;
		
		if( markerMissing(webroot) )
		{
			ret = deleteRecursive( webroot );
			if( ret == 0 )
			{
				ret = copyAssetDir( manager, "", webroot );
				if( ret == 0 )
					ret = writeMarker( webroot );		
			}
		}
		
		return ret;
	}
	
	public boolean markerMissing( String webroot )
	{
		File FileMarker = new File( webroot + "/" + markerFileName );
		return !FileMarker.exists();
	}
	
	private int writeMarker( String webroot )
	{
		int ret = 0;
		
		try
		{
			FileOutputStream fos = new FileOutputStream( webroot + "/" + markerFileName );
			fos.write( 0 );
			fos.close();
		}
		catch( IOException ex )
		{
			logger.log("IOException:"+ex.getMessage());
			ret = -9;
		}
		
		return ret;
	}	
	
	/**
	 * Returns true for exactly the directories that copyAssetDir descends into: the root "",
	 * "www", "FlvPlayer", and any path containing images, js, swf, css or scripts.
	 */
	private boolean shouldSkipDir(String fromDir)
	{
		if( fromDir.equals( "www" ) ||  
			fromDir.equals( "" ) || 
			fromDir.equals( "FlvPlayer" ) || 
			fromDir.contains( "images" ) || 
			fromDir.contains( "js" ) ||
			fromDir.contains( "swf" ) ||
			fromDir.contains( "css" ) ||
			fromDir.contains( "scripts" )
				)
			return true;
		else return false;
  }
	
	private int copyAssetFile(AssetManager manager, String fromFile, String toFile)
	{
		int ret = 0;
		try
		{			
			File webFile = new File( toFile );
			if( webFile.exists() )
				webFile.delete();
			
			InputStream input = manager.open( fromFile );
			try
			{
				FileOutputStream output = new FileOutputStream( toFile );
				try
				{
					byte[] sourceBytes = new byte[8192];
					int count;
					// Copies in 8 KB chunks; the nested finally blocks close the output and then
					// the input even when a read or write throws, and the IOException then becomes
					// -9.
					while( ( count = input.read( sourceBytes ) ) != -1 )
						output.write( sourceBytes, 0, count );
				}
				finally
				{
					output.close();
				}
			}
			finally
			{
				input.close();
			}
			
		}
		catch (IOException ex)
		{
			logger.log("IOException:"+ex.getMessage());
			ret = -9;
		}
		
		return ret;
	}
	
	public int deleteRecursive(String dirName)
	{
		int ret = 0;
		
		logger.log(" rdDir : "+dirName);
		
		File dir = new File( dirName );
		
		// A missing directory counts as already deleted and returns 0; a plain file at that path
		// gives -5, and a child file that cannot be deleted gives -1 and stops the walk.
		if( !dir.exists() )
			return ret;
		
		if( !dir.isDirectory() )
			return -5;
		
		String [] childs = dir.list(); 
        
		for( int i = 0; i < childs.length; i++)
        { 
            String childName = dirName+"/"+childs[i]; 
            File child = new File( childName );
            if( child.isDirectory() )
            {
                ret = deleteRecursive( childName );
                if( ret != 0 )
                	return ret;
            }
            else
            {
            	if( !child.delete() )
            		return -1;
            }
        }
        dir.delete(); 
        
        return ret;
	}
	
	private int copyAssetDir( AssetManager manager, String fromDir, String toDir )
	{
		int ret = 0;
		try 
		{
			// Any name with a dot is treated as a file except the exact path kankan.html, and an
			// exact "images" is excluded when the target path before it ends in resource; other
			// directories fail shouldSkipDir and are left out, still returning 0.
			if( fromDir.contains(".") && !fromDir.equals( "kankan.html" ) )
			{
				// a file; its result is propagated
				ret = copyAssetFile( manager, fromDir, toDir );
			}
			else if( shouldSkipDir( fromDir ) &&
					!( fromDir.compareTo( "images"  ) == 0 && 
					   toDir.substring( 0, toDir.indexOf("images")-1 ).endsWith( "resource" ) ) )
			{
				File toPath = new File( toDir );
				if( toPath.exists() || toPath.mkdirs() )
				{
					String[] files = manager.list( fromDir );
			
					String dstPath = toDir;
					
					for( int i = 0; i < files.length; i++ )
					{
						if( !files[i].equalsIgnoreCase("") ) // skip empty name
						{
							String srcPath = fromDir;
							if( !srcPath.equals("") )
								srcPath += "/";
							
							// At the asset root no slash is prepended, so copying from "" into
							// /data/x maps child www to www and /data/x/www, and www/index.html is
							// then copied as a file.
							ret = copyAssetDir( manager, srcPath + files[i], dstPath.endsWith("/") ? dstPath + files[i] :dstPath + "/" + files[i] );
							
							if( ret != 0 )
								break;
						}
					}
				}
				else
				{
					ret = -1;
				}
			}
		}
		catch (IOException ex)
		{
			logger.log("IOException:"+ex.getMessage());
			ret = -9;
		}
		
		return ret;
	}
}

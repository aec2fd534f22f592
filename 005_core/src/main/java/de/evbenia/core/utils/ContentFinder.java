/*
 * Collects the entries of a resource directory from each boot-layer module whose name starts with
 * de.evbenia, looking in the folders and jar files its class loader reports and in the jrt image
 * of a packaged runtime. Results go into a set, so a path found twice appears once. getAllFiles
 * walks these results recursively, returning names with an extension as URIs and searching the
 * others again as subdirectories.
 */
package de.evbenia.core.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.spi.FileSystemProvider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Find packages, classes or resources during runtime in the module folders or within jar files.
 */
public class ContentFinder {
	
	public static Set<Path> findFiles( String dir )
	{
		Set<Path> content = new HashSet<>();
		Set<Path> eaten = new HashSet<>();
		for ( Module module : ModuleLayer.boot().modules() )
		{
			String name = module.getName();
			if ( !name.startsWith("de.evbenia") )
				continue;
			
			try {
				Enumeration<URL> list = module.getClassLoader().getResources( dir );
				Iterator<URL> it = list.asIterator();
				while ( it.hasNext() )
				{			            
					String url = it.next().toString();
					if ( url.startsWith("jar") )
					{
						// A jar URL can be turned into a Path only once a jar file system exists
						// for it, so an existing one is looked up and a new one opened otherwise.
						URI jarUri = URI.create(url);
						// make sure a jar file system is open for this URI
						find:
						for ( FileSystemProvider provider : FileSystemProvider.installedProviders() )
						{
							if ( provider.getScheme().equalsIgnoreCase("jar") )
							{
								try
								{
									provider.getFileSystem(jarUri);
								}
								catch ( FileSystemNotFoundException e )
								{
									provider.newFileSystem(jarUri, Collections.emptyMap());
								}
								break find;
							}
						}
					}
					Path path = Paths.get(URI.create(url));
					
					// eaten lists locations already read, so a location reported for more than one
					// module is listed once.
					if ( eaten.contains(path) )
						continue;
					eaten.add(path);
					
					content.addAll(getEntries(path));
				}
			
				URI uri = new URI("jrt:/modules/" + module.getName() + "/" + dir); //for packaged system!
				
				try 
				{ 
					try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(Paths.get(uri))) {
					    for (Path path : directoryStream)
					    { 
					        // subpath drops the leading modules element, turning /modules/m/dir/x
					        // into the relative path m/dir/x.
					        path = path.subpath(1, path.getNameCount());
					        content.add(path);
					    }
					}
				}
				catch ( NoSuchFileException | InvalidPathException e ) {}
				catch ( IOException ex )
				{
					ex.printStackTrace();
				}
		
			} 
			catch (IOException | URISyntaxException e) 
			{
				e.printStackTrace();
			}
		}

    	return content;
    }    

	private static List<Path> getEntries(Path dir) throws IOException {
		List<Path> entries = new ArrayList<>();
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
		    for (Path entry: stream)
		        entries.add(entry);
		}
		return entries;
	}
    
    public static List<URI> getAllFiles( String dir )
    {
    	List<URI> list = new LinkedList<>();
    	Set<Path> content = findFiles(dir);
    	for ( Path path : content )
    	{
    		// A name without an extension is taken as a directory, searched by appending its name
    		// and a slash to dir, so dir is expected to end with a slash.
    		if ( !FileUtil.getExtension(path.toString()).isEmpty() )
    			list.add(path.toUri());
    		else
    			list.addAll(getAllFiles(dir + FileUtil.getFileName(path.toString()) + "/"));
    	}
    	
    	return list;
    }
	
}

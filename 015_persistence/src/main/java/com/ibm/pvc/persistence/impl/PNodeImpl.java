/*
 * Stores a tree of persistence nodes on disk. Each node is a numbered directory under a root path
 * and holds one property file with four sections: the next free child directory number, child name
 * to number, number to name, and the node's preferences. Building a node reuses or assigns its
 * directory number from the parent's maps (or from static maps for the root path's own file), then
 * loads or creates its file, rebuilding the child maps from subdirectories if loading fails. Node
 * lookups go through the root node's registry, keyed by slash-separated absolute path, and create
 * missing nodes on demand. Preference writes go to a pending table that get() checks before the
 * loaded values, and flushing is handed to PNodeAny.flushRecursively. storeAllProps and
 * loadAllProps share a static cache of parsed sections per file, and decodePath and encodePath
 * translate between numbered directory paths and name paths by reading each enclosing directory's
 * file.
 */
package com.ibm.pvc.persistence.impl;

import com.ibm.pvc.persistence.PersistenceException;
import com.ibm.pvc.persistence.PersistenceNode;
import com.ibm.pvc.reliablefile.ReliableFile;
import com.ibm.pvc.reliablefile.ReliableFileInputStream;
import com.ibm.pvc.reliablefile.ReliableFileOutputStream;
import com.ibm.pvc.util.BASE64Decoder;
import com.ibm.pvc.util.BASE64Encoder;
import com.ibm.pvc.util.DeleteFileObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class PNodeImpl implements PersistenceNode {

  public static final boolean MANGLE = false;
  
  // Name of File in which the node property data is stored
  private static final String NODE_FILE_NAME = "ndprops.pm";

  // Separator character used between substrings within osgi node paths
  private static final String OSGI_SEPARATOR = "/";
  
  private static final char OSGI_SEPARATOR_CHAR = '/';
  
  private static final String ROOT_ABS_PATHNAME = "/";      // the root node's absolute path name
  
  private static final String ROOT_NODE_NAME = "";          // the name of the root node
  
  // Key used in a properties file to hold the next unused directory number 
  private static final String NEXT_DIR_NUM_KEY = "nextDirNum";
  
  /**
   * This node's own directory; whether it exists at construction decides between loading and
   * creating the node's file.
   */
  private File prefsRootFile;
  
  // Real File that is in directory prefsRootFile, name NODE_FILE_NAME
  File nodeFile;
  
  /**
   * Preferences as loaded from or stored to the node file; get() falls back to it when the pending
   * table has no entry.
   */
  Properties userDiskPreferences   = null;
  
  /**
   * Pending preference changes keyed by name; a String value is a pending put and void.class marks
   * a pending removal.
   */
  Hashtable userDirtyPreferences = null;
  
  Properties kids_name2dir         = null;  // map of node names to directory names, a child node's directory number
  /**
   * Reverse of kids_name2dir, mapping directory number to child name; its values are the child
   * names that removeNode, children and childrenNames walk.
   */
  Properties kids_dir2name         = null;
  /**
   * Child names dropped by removeSelf, each mapped to the directory number it had.
   */
  Properties kids_removed          = null;
  /**
   * Holds the single nextDirNum entry, the number the next new child directory gets; it stays
   * empty until the first number is handed out.
   */
  Properties nextDirectoryNum      = null;
  
  /**
   * Set for nodes built without a parent; nodeChild uses it to avoid a second slash after "/".
   */
  private boolean isRoot = false;
 
  /**
   * For a root node, its own directory path; for any other node, the parent's directory path, both
   * in numbered form.
   */
  final protected String prependString;
  
  protected String decodedPrependString = null; // cached decoded value of prependString, if necessary
  
  /**
   * The child name given at construction, or the empty name for a root node.
   */
  final protected String thisNodeName;
  
  /**
   * Slash-separated path inside the root, "/" for a root; the key under which the root node
   * registers this node.
   */
  final String thisAbsolutePath;
  
  // Directory of this node:  rootPathParm followed by the directory numbers of the node path
  private String thisNodePath;  
  
  // root node for this store
  private PNodeRoot rootNode;
  
  /**
   * Null for a root node; removeNode rejects roots before using it.
   */
  private PNodeImpl parentNode;
  
  private String thisDirNum = "";  // the number of this node's directory, a child node's directory number
        
  // True iff this node has been removed with PersistenceNode.removeNode()
  private boolean removed = false;
  
  /**
   * Per-node monitor guarding this node's state; removeNode takes the parent's monitor before this
   * one.
   */
  private final Object lock = new Object();
  
  // local name of directory acting as user prefs root for this VM
  private String rootPathParm;
  
  /**
   * Static maps for the property file directly inside the root path, shared by all parentless
   * named nodes and reused while that path stays the same; userRoot_ParentKidsFile records which
   * file they came from.
   */
  static Properties userRoot_ParentNextDirNum = null;
  static Properties userRoot_ParentKidsProps_n2d = null;  // map of node names to directory names
  static Properties userRoot_ParentKidsProps_d2n = null;
  static Properties userRoot_ParentKidsProps = null;
  static File userRoot_ParentKidsFile = null;
  
  /**
   * Cache of parsed files: each File maps to a Vector of its four section maps in file order,
   * filled by storeAllProps and loadAllProps and emptied per node by removeSelf.
   */
  private static Hashtable file2props = null;
  
/**
 * Drops the root-level maps and the parse cache so the next node reloads from disk; the cache must
 * exist when this is called.
 */
public static void clearStatics() {
    userRoot_ParentNextDirNum = null;
    userRoot_ParentKidsProps_n2d = null;
    userRoot_ParentKidsProps_d2n = null;
    userRoot_ParentKidsProps = null;
    userRoot_ParentKidsFile = null;
    file2props.clear();
    file2props = null;
}

/**
 * Builds a node for realNodeName under parent; a null parent makes this a root node, cast to
 * PNodeRoot. Example: with inRootPath "/data/prefs/", a root named "host" gets number 0 from the
 * root path's own file, giving "/data/prefs/0", and its first child "a" gets "/data/prefs/0/0".
 * inRootPath is concatenated directly with file names and numbers, so it is expected to end with a
 * separator.
 */
public PNodeImpl (String realNodeName, PNodeImpl parent, String inRootPath) {

  synchronized (lock) {

      // The shared parse cache is created by the first node built and reset by clearStatics.
      if (file2props == null)  file2props = new Hashtable();

      rootPathParm = inRootPath;

      // The empty name puts the node directly in the root path with no directory number, so
      // thisDirNum stays empty.
      if (realNodeName.equals( ROOT_NODE_NAME )) {      
          thisNodePath = rootPathParm;  
          
      } else {
        String priorNodePath;
        
        if (parent == null) {     
            priorNodePath = rootPathParm;
            // A parentless node with a name is numbered from the property file directly inside the
            // root path, held in the static userRoot maps.
            thisDirNum = getUserRootNextDirNum(realNodeName);
         
        } else { 
          // The parent's directory is taken from its node file, so the child directory nests
          // inside it.
          priorNodePath = parent.nodeFile.getParent() + File.separator;
          thisDirNum = getChildNextDirNum(realNodeName, parent);
        }
        thisNodePath = priorNodePath + thisDirNum;
      }

      parentNode = parent;
      prefsRootFile = new File(thisNodePath);
      
      if (parent == null) {   // this is the root Persistence Node (host)
        isRoot = true;
        rootNode = (PNodeRoot) this;
        // For a root node, prependString is its own directory; decoding it here gives the prefix
        // that collapsePath later strips from every descendant's decoded path.
        prependString = prefsRootFile.toString();         
        decodedPrependString = decodePath( prependString );
        thisNodeName = ROOT_NODE_NAME;
        thisAbsolutePath = ROOT_ABS_PATHNAME;
        
      } else {  // this is a child node of the host (root) node
      
        rootNode = parent.rootNode;
        // For a child, prependString is the parent's directory in numbered form; expandPath
        // decodes it lazily.
        prependString = prefsRootFile.getParent();
        thisNodeName = realNodeName;
        // Decoding reads the number-to-name entry recorded just before by getChildNextDirNum.
        // Example: "/data/prefs/0/3" decodes to "/data/prefs/host/a"; once separators are slashes,
        // stripping the root's decoded prefix "/data/prefs/host" leaves "/a".
        thisAbsolutePath = collapsePath( replaceSeparators( decodePath( thisNodePath ) ) );
        
        // register this node with the root node under its absolute path
        
        rootNode.addNode( (PNodeAny) this );
      }
      
      // The maps start empty and are either filled from the existing file or written out empty as
      // the new node's initial file.
      nextDirectoryNum  = new Properties();
      kids_name2dir     = new Properties();
      kids_dir2name     = new Properties();
      kids_removed      = new Properties();

      userDiskPreferences = new Properties();
      userDirtyPreferences = new Hashtable();
      
      nodeFile = new File(thisNodePath, NODE_FILE_NAME);
      
      // if node path doesn't exist, make directories, create node file,
      // and initialize its preference data
      
      boolean creatingNode = false;    
      // A missing directory means a new node; a failed mkdirs stops construction with a
      // RuntimeException.
      if (!prefsRootFile.exists()) {

          creatingNode = true; 
          
          if (!prefsRootFile.mkdirs())
            throw new RuntimeException("PNodeImpl: ERROR: COULD NOT MAKE DIRECTORY " + prefsRootFile);
            }
      
      if (creatingNode == false) {
          
          // load preference data NOW (to ensure they are 
          // available if they have not been already), otherwise repair node
          
          try {
            // loadAllProps may answer from the static cache, in which case the entries are copied
            // from the cached maps.
            loadAllProps( nodeFile, nextDirectoryNum, kids_name2dir, kids_dir2name, userDiskPreferences );
          } catch (IOException e) {
            // A read error rebuilds the child maps from the subdirectories on disk instead of
            // failing construction.
            repairNode();
          }
          
        } else {
          
          // store initial (empty) preference data
          try {
              // A new node writes its empty four-section file at once, so a later decode or encode
              // of paths through this directory finds it.
              storeAllProps( nodeFile, nextDirectoryNum, kids_name2dir, kids_dir2name, userDiskPreferences );
          } catch (IOException e) {
              throw new RuntimeException("PNodeImpl: ERROR: COULD NOT STORE PROPERTIES TO " + nodeFile);
          }
        }
  }
}

/**
 * Returns the directory number of a parentless named node from static maps loaded from
 * rootPathParm's own property file. They are reloaded only when the cached file path differs, so
 * every root node under one root path shares and updates them. A new name gets the next number and
 * the file is rewritten at once, with write errors ignored.
 */
private String getUserRootNextDirNum(String realNodeName) {

  // load prefs for the user root node, if necessary (first time here or rootPathParm differs)
  if ((userRoot_ParentKidsFile == null) ||
      (userRoot_ParentKidsFile.toString().equals( rootPathParm + NODE_FILE_NAME ) == false )) {
          
      userRoot_ParentNextDirNum = new Properties();
      userRoot_ParentKidsProps_n2d = new Properties();
      userRoot_ParentKidsProps_d2n = new Properties();
      userRoot_ParentKidsProps = new Properties();
      userRoot_ParentKidsFile = new File(rootPathParm + NODE_FILE_NAME);
      File rootFile = new File( rootPathParm );
      
      // If the root path does not exist yet it is created and the maps stay empty, so the first
      // name gets number 0.
      if (!rootFile.exists()) {
          if (!rootFile.mkdirs()) {
              // failure to create the directory is ignored here
          }
      } else { 
          try {
              loadAllProps( userRoot_ParentKidsFile,
                      userRoot_ParentNextDirNum,
                      userRoot_ParentKidsProps_n2d,
                      userRoot_ParentKidsProps_d2n,
                      userRoot_ParentKidsProps );
          } catch (IOException e) {
              e.printStackTrace();
              throw new RuntimeException("Error reading properties from "+userRoot_ParentKidsFile);
          }
      }
  }

  // A "?" result means the name has no number yet, because the counter section is empty or the
  // name is absent.
  thisDirNum = getCurrentDirNum(realNodeName, userRoot_ParentNextDirNum, userRoot_ParentKidsProps_n2d);
  if (thisDirNum.equals("?")) {
    thisDirNum = getNextDirNum(realNodeName, userRoot_ParentNextDirNum, userRoot_ParentKidsProps_n2d);
    userRoot_ParentKidsProps_n2d.put(realNodeName, thisDirNum);
    userRoot_ParentKidsProps_d2n.put(thisDirNum, realNodeName);
    // Write out property changes to userRoot NOW
    try {
        storeAllProps( userRoot_ParentKidsFile,
                userRoot_ParentNextDirNum,
                userRoot_ParentKidsProps_n2d,
                userRoot_ParentKidsProps_d2n,
                userRoot_ParentKidsProps );
    } catch (IOException e) { 
        // ignore errors on storing props
    }
  }

  return thisDirNum;
    }

/**
 * Reuses or assigns a child number from the parent's maps while holding the parent object's
 * monitor, which is distinct from the parent's lock field. A new entry is written through the
 * parent's storeUserPrefs(true) at once; I/O errors from that write are ignored here.
 */
private String getChildNextDirNum(String childName, PNodeImpl parent) {
 synchronized (parent) {
 thisDirNum = getCurrentDirNum(childName, parent.nextDirectoryNum, parent.kids_name2dir);
  if (thisDirNum.equals("?")) {
    thisDirNum =getNextDirNum(childName, parent.nextDirectoryNum, parent.kids_name2dir);
    parent.kids_name2dir.put(childName, thisDirNum);
    parent.kids_dir2name.put(thisDirNum, childName);
    
    // Write out property changes to parent NOW
    try {
        ((PNodeAny) parent).storeUserPrefs(true);
    } catch (IOException e) { } // ignore
  }

  return thisDirNum;
 }
}

/**
 * Hands out the next number from the counter and advances it. With an empty counter section the
 * result is "0" and the counter becomes 1; with counter 4 and an unmapped name the result is "4"
 * and the counter becomes 5. A name already in dirSource keeps its number and the counter is
 * untouched. The caller records the name and number pair.
 */
private String getNextDirNum (String nodeName, Properties nextDirNum, Properties dirSource) {

  String thisDirNumString = "";
  
  boolean inc = false;
  
  if (nextDirNum.isEmpty()) {        
      thisDirNumString = "0";
      inc = true;
  } else  {
      // See if this node already has a directory number, if not get the next one

      thisDirNumString = dirSource.getProperty(nodeName, "?");        
      if (thisDirNumString.equals("?")) {
          thisDirNumString = nextDirNum.getProperty(NEXT_DIR_NUM_KEY);
          inc = true;
      }
  }
  
  if (inc) {
    // increment property of next dir num
      int nDir = Integer.parseInt( thisDirNumString );
      nDir++;
      nextDirNum.put(NEXT_DIR_NUM_KEY, Integer.toString(nDir));
  }
  
  return thisDirNumString;
}

/**
 * Looks up a name's existing number without changing anything, returning "?" when the counter
 * section is empty or the name is unmapped; callers treat "?" as the signal to allocate.
 */
private String getCurrentDirNum (String nodeName, Properties nextDirNum, Properties dirSource) {

  String thisDirNumString = "";
  
  if (nextDirNum.isEmpty()) {        
      thisDirNumString = "?";
  } else  {
      thisDirNumString = dirSource.getProperty(nodeName, "?");
  }
  
  return thisDirNumString;
}

/**
 * Rebuilds this node's child maps and counter from the directory contents after its property file
 * could not be read. A subdirectory whose property file's first line contains the file name is
 * kept: the directory name is the number, the last path part before the file name is the child's
 * name, and the counter rises to one past the highest number, so subdirectories 0, 2 and 5 leave
 * it at 6. Other subdirectories and the plain files are deleted, and the rebuilt maps are stored
 * in one write.
 */
private void repairNode () {

  try {
    String[] dirs = new File(thisNodePath).list();

    for (int i = 0; i < dirs.length; i++) {

        BufferedReader r = null;
    
        try {
            File subdir = new File(thisNodePath + File.separator + dirs[i]);
       
            if (subdir.isDirectory()) {
        
                r = null;
                File propertyFile = new File(subdir, NODE_FILE_NAME);
        
                if (ReliableFile.exists(propertyFile)) {
          
                    r = new BufferedReader(new InputStreamReader(new ReliableFileInputStream(propertyFile)));
           
                    // The first line is the counter-section header that storeAllProps writes,
                    // ending with the decoded path of the file.
                    String s = r.readLine();
          
                    int ixh = s.indexOf(NODE_FILE_NAME); // the header line holds the decoded path ending in NODE_FILE_NAME

                    if (ixh != -1) {
          
                        // Tokenizing the header text before the file name by the platform
                        // separator leaves the child's name last: "#nextDirNum:
                        // /data/prefs/host/a/" ends with the token "a".
                        StringTokenizer st = new StringTokenizer(s.substring(0, ixh), File.separator);
                        String currentToken = null;
            
                        while (st.hasMoreTokens()) {
                            currentToken = st.nextToken();
                        }
            
                        // The directory's own name is the recorded number. The counter ends as
                        // one past the highest child number found.
                        String sdirnum = dirs[i];
            
                        // record the node name (last path token) under its directory number
            
                        kids_name2dir.put(currentToken, sdirnum);
                        kids_dir2name.put(sdirnum, currentToken);
            
                        // repair the next directory number to be past this one
            
                        int next = Integer.parseInt(sdirnum) + 1;
                        // The "0" default lets the first kept child set the counter even when the
                        // section was empty.
                        if (next > Integer.parseInt(nextDirectoryNum.getProperty(NEXT_DIR_NUM_KEY, "0")))
                          nextDirectoryNum.put(NEXT_DIR_NUM_KEY, Integer.toString(next));
                    } else {
                        // Without the expected header the subdirectory is deleted; its reader is
                        // closed before the delete.
                        r.close();
                        DeleteFileObject.deleteFileObject(subdir);
                    }
                } else {
                    DeleteFileObject.deleteFileObject(subdir);
                }
            } else {
                // Plain files in the node directory are removed, this node's own property file
                // among them; the store at the end writes it again.
                File subFile = new File(thisNodePath + File.separator + dirs[i]);
                subFile.delete();
            }
        } finally {
            if (r != null)  r.close();
        }
    }
    
    // store repairs all at once
      
    storeAllProps( nodeFile, nextDirectoryNum, kids_name2dir, kids_dir2name, userDiskPreferences );
    
  } catch (IOException e) {
      // Any IOException from the scan or the final store becomes this RuntimeException.
      throw new RuntimeException(
              "PNodeImpl: ERROR: COULD NOT STORE PROPERTIES TO " + nodeFile);
  }

}

/**
 * Resolves a slash-separated path to a node, starting at the root node for a leading slash and at
 * this node otherwise, and walks one name at a time through nodeChild, which returns the
 * registered node or creates it. "a/b" from node "/x" visits "/x/a" and then "/x/a/b". An empty
 * path restarts at the parent and re-walks this node's own name; for a root the name is empty, so
 * the root itself is returned.
 */
public PersistenceNode node(String pathName) {

  if (pathName.indexOf( "//" ) != -1 )
    throw new IllegalArgumentException("Path can not contain multiple consecutive slash characters.");
  
  int slength = pathName.length();
  
  // The length check lets the single path "/" pass.
  if (pathName.lastIndexOf("/") + 1 == slength && slength > 1 )
    throw new IllegalArgumentException("Path can not end with a slash.");
  
    synchronized (lock) {
      
      checkRemoved();
      
      PNodeImpl nd = this;
      PNodeImpl result = this;
  
      if ((pathName.length() > 0) && (pathName.charAt(0) == '/'))
        nd = rootNode;
      
      StringTokenizer st; 
      if (slength == 0) {
        nd = parentNode;
        st = new StringTokenizer(thisNodeName, "/");
        
      } else {
        st = new StringTokenizer(pathName, "/");
      }
      
      while (st.hasMoreTokens()) {
        result = nd.nodeChild(st.nextToken());
        nd = result;
      }
      
      return result;
    }
  }

/**
 * The lookup key is this node's absolute path plus the child name, with no extra slash after the
 * root's "/", so the root gives "/a" and "/a" gives "/a/b". On a miss a PNodeAny is built; since
 * this class has only one constructor, building it runs this class's constructor, which assigns
 * the directory number and registers the node with the root.
 */
private PNodeImpl nodeChild(String k) {     // k is a child node name

  StringBuffer sb = new StringBuffer(thisAbsolutePath);
  
  if (isRoot == false) sb.append( OSGI_SEPARATOR_CHAR );
  
  String lowerKey = sb.append( k ).toString();      // the osgi absolute path name is the key used for lookup in the root node

  PNodeAny node = rootNode.getNode( lowerKey );
      
  if (node == null) {       // if node does not exist, create it
    node = new PNodeAny(k, this, rootPathParm);
  }

  return node;
  }

/**
 * Checks the disk, not the registry: the path is expanded to a name path, translated to numbered
 * directories and tested with File.exists. A FileNotFoundException during translation means an
 * ancestor's property file is missing, and the answer is false. A removed node answers false for
 * the empty path and throws for any other path.
 */
public boolean nodeExists(String pathName) throws PersistenceException, IllegalStateException { 

  boolean result = false;
  
  synchronized (lock) {
    
    if (removed) {
      if (pathName.length() > 0)
        throw new IllegalStateException("This node or an ancestor node has been removed.");
      
    } else {
      
      try {
        File child = new File(encodePath(expandPath(pathName)));
       
  if (child.exists()) result = true;
        
      } catch (FileNotFoundException qqq) { }
    }
  }  // lock
  
  return result;
    }

/**
 * Locks the parent, then this node. Children are removed depth-first before this node's entry is
 * dropped from the parent.
 */
public void removeNode() throws PersistenceException {
  if (isRoot) throw new RuntimeException("Can not remove a root node.");
  
  // The recursive child calls take this node's lock again as their parent lock, which Java
  // monitors allow for the same thread.
  synchronized (parentNode.lock) {
    synchronized (lock) {
      checkRemoved();
      // recursively remove all children
      Enumeration kids = kids_dir2name.elements();
      while (kids.hasMoreElements()) {
        PersistenceNode n = node((String) kids.nextElement());
        n.removeNode();
      }
      // remove present node
      removeSelf();
    }
  }
}


/**
 * Marks the node removed, takes it out of the root registry and the parse cache, drops its maps,
 * and moves its entry in the parent from the name and number maps into kids_removed, then writes
 * the parent's file. Later calls on this node fail in checkRemoved; a write failure becomes a
 * PersistenceException after the in-memory changes are made.
 */
private void removeSelf() throws PersistenceException {
   
  removed = true;
       
  rootNode.deleteNode( thisAbsolutePath );
  
  nextDirectoryNum  = null;
  kids_name2dir     = null; 
  kids_dir2name     = null; 
  userDiskPreferences = null;
  userDirtyPreferences = null;
  
  synchronized (file2props) {
    file2props.remove(nodeFile);
  }
  
  nodeFile = null;
  
  // The number is read before the parent maps lose the entry; it is the value kept in
  // kids_removed.
  String dirStr = (String) parentNode.kids_name2dir.get(thisNodeName);

  parentNode.kids_dir2name.remove(dirStr);
  parentNode.kids_name2dir.remove(thisNodeName);
  parentNode.kids_removed.put(thisNodeName, dirStr);
  
  // Write out property changes to parent NOW
  try {
      ((PNodeAny) parentNode).storeUserPrefs(true);
  } catch (IOException e) { 
      throw new PersistenceException("PNodeImpl: removeSelf: error writing to file system: "+ e); 
  }
}

public String name() {
  return thisNodeName;
}

public String absolutePath() {
  return thisAbsolutePath;
}


public PersistenceNode parent() {
  synchronized (lock) {
    checkRemoved();
    return parentNode;
  }
}

/**
 * Builds each child through node() with its relative name, so children not yet in the registry are
 * instantiated here.
 */
PersistenceNode[] children() {
  PersistenceNode[] result;
  synchronized (lock) {
    checkRemoved();
    result = new PersistenceNode[kids_dir2name.size()];
    Enumeration elements = kids_dir2name.elements();
    int x = 0;
    while (elements.hasMoreElements()) {
      result[x++] = node((String)elements.nextElement());
    }
  }
   
  return result;
}

/**
 * Names come from the values of the number-to-name Hashtable, so their order follows that table,
 * not the directory numbers.
 */
public String[] childrenNames() throws PersistenceException {
  synchronized (lock) {
    checkRemoved();
    String[] result = new String[kids_dir2name.size()];
    Enumeration names = kids_dir2name.elements();
    int x = 0;
    
    while (names.hasMoreElements()) {
      result[x++] = (String)names.nextElement();
    }
     
    return result;
  }
}


/**
 * Calls flush first; the keys returned are those in the loaded preferences table only, not those
 * in the pending table.
 */
public String[] keys() throws PersistenceException {
  synchronized (lock) {
    checkRemoved();
    
    flush();
    
    String[] result;
    result = new String[userDiskPreferences.size()];
    Enumeration elements = userDiskPreferences.keys();
    int x = 0;
    
    while (elements.hasMoreElements())
      result[x++] = (String)elements.nextElement();
     
    return result;
  }
}

/**
 * Records a removal as a void.class marker in the pending table; a key known to neither table gets
 * no marker.
 */
public void remove(String key) {
  synchronized (lock) {
    checkRemoved();
    String lowerKey = key;
     
    if (userDiskPreferences.containsKey(lowerKey)
        || userDirtyPreferences.containsKey(lowerKey))
      userDirtyPreferences.put(lowerKey, void.class);
  }
}

/**
 * Discards all pending changes, then marks every loaded key removed, so get() returns defaults for
 * all of them until new puts.
 */
public void clear() throws PersistenceException {
   
  synchronized (lock) {
    checkRemoved();
    
    userDirtyPreferences.clear();
    
    Enumeration elements = userDiskPreferences.keys();
    while (elements.hasMoreElements())
      userDirtyPreferences.put(elements.nextElement(), void.class);
  }
}

/**
 * Both arguments must be non-null; the value stays in the pending table until a flush.
 */
public void put(String key, String value) {
   
  if (key == null ||value == null) throw new NullPointerException();
  
  synchronized (lock) {
    checkRemoved();
    userDirtyPreferences.put( key, value );
  }
}

/**
 * Pending changes win: no pending entry falls back to the loaded preferences, a void.class marker
 * means removed and gives deflt, and any other value is returned as text.
 */
public String get(String key, String deflt) {
     
  if (key == null)
    throw new NullPointerException("key is null");
  
  String keystr = key;
  String result;
  synchronized (lock) {
    checkRemoved();
    
    Object value = userDirtyPreferences.get(keystr);
    if (value == null) {
      result = userDiskPreferences.getProperty( keystr, deflt );
    } else if (value == void.class) {
      result = deflt;
    } else {
      result = value.toString();
    }
     
  return result;
}

}

public void putInt(String key, int value) {
  put(key, Integer.valueOf(value).toString());
}

/**
 * An absent key formats def and parses it back; a stored non-numeric value such as "12x" also
 * gives def.
 */
public int getInt(String key, int def) {
  try {
    return Integer.parseInt(get(key, Integer.valueOf(def).toString()));
  } catch (NumberFormatException e) {
    return def;
  }
}

public void putLong(String key, long value) {
  put(key, Long.valueOf(value).toString());
}

public long getLong(String key, long def) {
  try {
    return Long.parseLong(get(key, Long.valueOf(def).toString()));
  } catch (NumberFormatException e) {
    return def;
  }
}

public void putBoolean(String key, boolean value) {
  put(key, Boolean.valueOf(value).toString());
}

/**
 * With the key absent, the "novalue" fallback matches neither word and gives def; any stored text
 * other than true or false, ignoring case, also gives def.
 */
public boolean getBoolean(String key, boolean def) {
  boolean result;
  String temp = get(key, "novalue");
  if (temp.equalsIgnoreCase("true"))
    result = true;
  else if (temp.equalsIgnoreCase("false"))
    result = false;
  else
    result = def;
   
  return result;
}

public void putByteArray(String key, byte[] value) {
  put(key, new String(BASE64Encoder.encode(value)));
}

/**
 * The null default detects an absent or removed key, which leaves defValue; malformed BASE64 text
 * also leaves defValue through the caught exceptions.
 */
public byte[] getByteArray(String key, byte[] defValue) {
  byte[] result = defValue;
  try {
    String str = get(key, null);
    if (str != null)
      result =  BASE64Decoder.decode(str);
    
  } catch (IllegalArgumentException e) {
    // Thrown if get(key) is not a legal BASE64 encoding
  } catch (ArrayIndexOutOfBoundsException e) {
    // Thrown if get(key) is not a legal BASE64 encoding
  }
   
  return result;
}

/**
 * The write is done by flush(), which also performs the removed check under the lock.
 */
public void sync() throws PersistenceException {
  flush();
  PersistenceNode nd = node("");
}

/**
 * The recursive flush runs while holding only this node's lock.
 */
public void flush() throws PersistenceException {
  synchronized (lock) {
    
    checkRemoved();

    ((PNodeAny) this).flushRecursively();
    
  }
}


// given the relative name of this prefs node, return the fully-qualified filename
String expandPath(String prefsPath) {
  
  // Builds a platform file path in name form, not numbered form, caching decoded prefixes on first
  // use. An absolute path is appended to the root's decoded directory, so "/a/b" gives
  // "/data/prefs/host/a/b". A relative path starts from the decoded parent directory plus this
  // node's name, so "b/c" on node "/a" gives "/data/prefs/host/a/b/c", and an empty path gives
  // this node's directory with a trailing separator.
  StringBuffer expandedName = new StringBuffer();
  
  if (prefsPath.length() > 0 && prefsPath.charAt(0) == '/') {
    
    // append decoded prepend string of the host node, cached if necessary to save time on future calls
    if( rootNode.decodedPrependString == null )
       rootNode.decodedPrependString = decodePath( rootNode.prependString );
    
    expandedName.append( rootNode.decodedPrependString )
                .append (prefsPath.replace('/', File.separatorChar));
    
  } else {

    // append decoded prepend string              
    
    if( decodedPrependString == null )
       decodedPrependString = decodePath( prependString );
    
    expandedName.append( decodedPrependString )
                .append( File.separator ).append( thisNodeName );
    
    if (expandedName.toString().endsWith(File.separator ) == false)
      expandedName.append( File.separator );
    
    if (prefsPath.length() > 0 && prefsPath.charAt(0) == '/') {
      expandedName.append( prefsPath.substring( 1 ).replace( '/', File.separatorChar ) );
    } else {
      if (prefsPath.length() > 0)
        expandedName.append( prefsPath.replace('/', File.separatorChar) );
    }
  }
  
  return expandedName.toString();
}


private String collapsePath( String fPath ) {
  
  // Strips as many leading characters as the root's decoded directory has, leaving the slash path
  // inside the root; rootNode.decodedPrependString must already be set, as the root constructor
  // does.
  return fPath.substring( rootNode.decodedPrependString.length(), fPath.length() );
}


private String replaceSeparators(String path) {
  // Platform separators become slashes before double slashes are rewritten.
  return replaceDoubleSeparators ( path.replace(File.separatorChar, OSGI_SEPARATOR_CHAR) );
}


// each double separator is replaced with an OSGi separator followed by File.separator
private static String replaceDoubleSeparators( String fPath ) {
  // Each pass keeps the first slash of the leftmost pair, appends File.separator and then the text
  // after the pair, and searches again; a path without a pair comes back unchanged.
  String dblSeparator = OSGI_SEPARATOR + OSGI_SEPARATOR;
  
  String modifiedPath = fPath;
  int leadSlash = modifiedPath.indexOf( dblSeparator );
  
  if( leadSlash > -1 ) {    
    while( leadSlash > -1 ) {
      
      StringBuffer sb = new StringBuffer();

      sb.append( modifiedPath.substring( 0, leadSlash + 1 ) );
      sb.append( File.separator );

      sb.append( modifiedPath.substring( leadSlash + 2, fPath.length() ) );
      modifiedPath = sb.toString(); 
      leadSlash = modifiedPath.indexOf( dblSeparator );
    }
  }
  
  return modifiedPath;
  }

private void checkRemoved() throws IllegalStateException {
  if (removed) throw new IllegalStateException("Node has been removed.");
}

//  given the encoded form of a node path name, return the decoded path name
private String decodePath( String encodedPath ) {

  // Translates a numbered directory path into the name path. The part covered by rootPathParm,
  // minus its final separator, is copied as is; each later number is looked up in the
  // number-to-name section of the property file in the directory built so far. "/data/prefs/0/3"
  // reads 0 from "/data/prefs/ndprops.pm" and 3 from "/data/prefs/0/ndprops.pm", giving e.g.
  // "/data/prefs/host/a". Separators and the file name pass through unchanged.
  StringBuffer encodedName = new StringBuffer(256);
  StringBuffer decodedName = new StringBuffer(256);
  
  // encoded form of a node path name may have original and mangled text, so keep both up to date!
  int conditionalLength = rootPathParm.length();  
  
  // (skip past propsPath, store verbatim)
  decodedName.append( encodedPath.substring( 0, conditionalLength - 1 ) );
  encodedName.append( encodedPath.substring( 0, conditionalLength - 1 ) );
  
  // A path no longer than rootPathParm, such as the root path without its trailing separator, has
  // nothing left to translate.
  if ( encodedPath.length() > conditionalLength ) {
    
    // (decode later parts of the node path)
    StringTokenizer st = new StringTokenizer( 
        encodedPath.substring( conditionalLength - 1 ), File.separator, true );
    
    while( st.hasMoreTokens() ) {
      String currentToken = st.nextToken();
        
      if( (currentToken.equals( File.separator ))
              || (currentToken.equals( NODE_FILE_NAME )) ) {
        decodedName.append( currentToken );
        encodedName.append( currentToken );
      } else {        
        
        // look up the original name of this directory in the enclosing directory's property file
        File propFile = new File( encodedName.toString() + NODE_FILE_NAME );
                    
        Properties next_n2d = new Properties();
        Properties unencoded2Encoded = new Properties();
                            
        try {
            // Only the third argument is used afterwards. The other sections are discarded.
            loadAllProps( propFile,
                                  next_n2d,
                                  new Properties(),
                                  unencoded2Encoded,
                                  new Properties() );
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Error reading properties from "+propFile);
        }
            
        decodedName.append( unencoded2Encoded.getProperty( currentToken ) );   // note that the current token has the encoded value
        encodedName.append( currentToken );
            
        next_n2d = null;
        unencoded2Encoded  = null;
      }
    }
  }
   
  return decodedName.toString();
  
}

//  given the unencoded form of a node path name, return the encoded path name
String encodePath( String decodedPath ) throws FileNotFoundException {
        
  // Reverses decodePath: each name after the root part is replaced by its number from the
  // name-to-number section of the property file in the numbered directory built so far, so
  // "/data/prefs/host/a" becomes "/data/prefs/0/3". A missing property file stops the walk with
  // FileNotFoundException, which nodeExists treats as absent.
  StringBuffer encodedPath = new StringBuffer(256);
  
  int conditionalLength = rootPathParm.length();
  
  // skip past propsPath, store verbatim
  encodedPath.append( decodedPath.substring( 0, conditionalLength - 1 ) );
  
  if ( decodedPath.length() > conditionalLength ) {
    
    // (encode later parts of the node path)
   StringTokenizer  st = new StringTokenizer( 
        decodedPath.substring( conditionalLength - 1 ), File.separator, true );
    
    while( st.hasMoreTokens() ) {
      String currentToken = st.nextToken();
      
      if( currentToken.equals( File.separator ) ) {
        encodedPath.append( currentToken );
      } else {
         
        File propFile = new File( encodedPath.toString() + NODE_FILE_NAME );
                    
        Properties next_n2d = new Properties();
        
        Properties next_unused = new Properties();
          
        try {
            loadAllProps( propFile,
                                  next_unused,
                                  next_n2d,
                                  new Properties(),
                                  new Properties() );
          } catch (FileNotFoundException e) {
            
            throw( e );   // move this FileNotFound exception to caller who
                          // is checking for node's existence when it's legal
                          // for the node NOT to exist
            
          } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Error reading properties from "+propFile);
          }
       encodedPath.append( next_n2d.getProperty( currentToken ) );   // note that the current token has the decoded value
      }
    }
  }
   
  return encodedPath.toString();
}


/**
 * Writes the four sections into one ReliableFileOutputStream in the fixed order counter, n2d, d2n,
 * userPrefs, each under a comment that loadAllProps matches by keyword; the counter header also
 * carries the decoded file path that repairNode reads back. Only after a successful write are the
 * same four Properties objects, not copies, cached under propsFile, so later loads of this file
 * copy from these live maps.
 */
synchronized void storeAllProps (
                    File propsFile             //the file name, ENCODED
            ,       Properties nextDirNumProps
            ,       Properties dirProps
            ,       Properties n_DirProps
            ,       Properties userPrefProps
            )  throws IOException
{
  
synchronized (propsFile) {
  ReliableFileOutputStream output = null;
  
  try {
    output = new ReliableFileOutputStream(propsFile);
    
    store(nextDirNumProps,
          output,
          "nextDirNum: "+decodePath( propsFile.getPath()));
    
    store(dirProps,
          output,
          "n2d");

    store(n_DirProps,
          output,
          "d2n");

    store(userPrefProps,
          output,
          "userPrefs");
    
  } catch (IOException  e) {
    throw e;
  } finally {
    if (output != null)
      output.close();
  }

  Vector propV = new Vector();
  propV.addElement( nextDirNumProps );
  propV.addElement( dirProps );
  propV.addElement( n_DirProps );
  propV.addElement( userPrefProps );
  
  synchronized (file2props) {
    file2props.put( propsFile, propV );
  }
}
}

// modified version of Properties.store()
private synchronized void store(Properties props,
                                OutputStream outstm, String header)
     throws IOException
{
   
  // Writes a header comment, a date comment and one escaped key=value line per entry. Keys and
  // values come from two parallel enumerations of the same table, relying on keys() and elements()
  // visiting entries in the same order while the table is unchanged. The writer is flushed but not
  // closed, so the shared stream stays open for the next section.
  StringBuffer linebuf = new StringBuffer(200);
  PrintWriter writer= new PrintWriter(outstm);
  if(header != null)
    writer.println("#"+header);
  writer.println("#"+new Date());

  Enumeration keys = props.keys();
  Enumeration values = props.elements();
  
  while(keys.hasMoreElements())
  {
    dumpString(linebuf, (String)keys.nextElement());
    linebuf.append('=');
    dumpString(linebuf, (String)values.nextElement());

    writer.println(linebuf.toString());
    linebuf.setLength(0);
  }
  writer.flush();
   
}

private void dumpString(StringBuffer buf, String converted)
{
  
  int i;
  for(i=0; i<converted.length(); i++)
  {
    char ch = converted.charAt(i);
    switch(ch)
    {
    case '\n':
      buf.append("\\n");
      break;
    case '\r':
      buf.append("\\r");
      break;
    case '\t':
      buf.append("\\t");
      break;
    case '\f':
      buf.append("\\f");
      break;
    case '\b':
      buf.append("\\b");
      break;
    default:
      {
        if("\\#!=: ".indexOf(ch) >= 0)
          buf.append('\\');
      
        if (ch < 32 || ch > 126)
        {
          String hexstr = Integer.toHexString(ch);
          buf.append("\\u");
        
          int stemlen = 4 - hexstr.length();
          for (int chcount=0;chcount < stemlen; chcount++)
        buf.append("0");
          buf.append(hexstr);
        }
        else
          buf.append(ch);
      }
    }
  }
   
}

// parser states used by loadAllProps()
private static final int NONE = 0;
private static final int SLASH = 1;
private static final int UNICODE = 2;
private static final int CONTINUE = 3;
private static final int DONE = 4;
private static final int IGNORE = 5;

/**
 * Fills the four caller maps from propsFile, or from the cache when it holds a four-element entry
 * for the file; entries are added without clearing the maps. Otherwise the file is parsed by a
 * line parser modelled on Properties.load, where a comment at the start of a line selects the
 * target map by containing nextDirNum, n2d, d2n or userPrefs, and entries before any such header
 * are read but not kept. After parsing, the caller's maps themselves are cached for the file.
 */
synchronized void loadAllProps (
          File propsFile             //the file name, ENCODED
    ,     Properties nextDirNumProps
    ,     Properties dirNumProps
    ,     Properties reverseProps
    ,     Properties userPrefProps
    )  throws IOException
{

  synchronized (propsFile) {
    
    Properties theseProps = null;

    Vector propsVector = null;
  
    synchronized (file2props)
    {
      propsVector = (Vector) file2props.get( propsFile );
    }
    
    // File keys compare by path, so a new File object for the same path finds the cached entry.
    if (((propsVector != null)) && (propsVector.size() == 4)) {
      
      Enumeration vNum = propsVector.elements();
      
      copyProps( (Properties) vNum.nextElement(),
                 nextDirNumProps );
      
      copyProps( (Properties) vNum.nextElement(),
                 dirNumProps );
      
      copyProps( (Properties) vNum.nextElement(),
                 reverseProps );

      copyProps( (Properties) vNum.nextElement(),
                 userPrefProps );
    
    } else {

      // load fresh propset
      // parser adapted from Properties.load(); header comments select the target property set
      
      int state = NONE;
      int nextChar;
      int leadChar = 0;
      int leadCharCount = 0;
      
      StringBuffer keyBuf = new StringBuffer();
      StringBuffer elementBuf = new StringBuffer();
      
      StringBuffer whichBuf = keyBuf;
      boolean queryingForKey = true;
      
      ReliableFileInputStream instream = null;
      
      try {
        
        instream = new ReliableFileInputStream(propsFile);
        
       while((nextChar = instream.read()) != -1)
        {
             if (state == UNICODE) {
                   
                  int digit = Character.digit((char) nextChar, 16);
                
                  if (digit >= 0) {
                      
                     leadChar = (leadChar << 4) + digit;
                     
                        if (++leadCharCount < 4)
                              continue;             
                  }
                
                  state = NONE;   
                  
                  whichBuf.append((char) leadChar);
                
                  // a newline ending the escape is processed as a line end below
                  if (nextChar != '\n')
                      continue; 
             }

             // The character after a backslash: a line break starts a continuation, b, f, n, r and
             // t map to control characters, u starts a Unicode escape, and any other character,
             // such as = or #, falls through to be appended literally.
             if (state == SLASH) {
                state = NONE;
                switch(nextChar) {

                  case '\n':
                    // Backslash then newline: IGNORE drops the leading whitespace of the next
                    // line.
                    state = IGNORE;
                    continue;
                  
                  case '\r':
                    // Backslash then CR: CONTINUE lets a following LF be swallowed as part of the
                    // same break.
                    state = CONTINUE;
                    continue;

                  case 'b':
                    nextChar = '\b';
                    break;
                  
                  case 'f':
                    nextChar = '\f';
                    break;
                  
                  case 'n':
                    nextChar = '\n';
                    break;
                  
                  case 'r':
                    nextChar = '\r';
                    break;
                  
                  case 't':
                    nextChar = '\t';
                    break;
                  
                  case 'u':
                    state = UNICODE;
                    leadCharCount = 0;
                    leadChar = 0;
                    continue;
                }
             } else {
                boolean lineEnd = false;

                switch(nextChar) {
                      
                    case '#':
                    case '!':

                      // Only at the start of a line is # or ! a comment; the rest of the line is
                      // checked for the keywords in order, so the counter header is matched as
                      // nextDirNum even if its path holds another keyword, and a comment with none
                      // of them, such as the date line, keeps the current target.
                      if (queryingForKey  ) {
              
                         while(((nextChar = instream.read()) != -1) 
                            && (nextChar != '\r') && (nextChar != '\n') ) 
                               {
                                  whichBuf.append((char) nextChar);
                               }
                     
                         String inputString = (whichBuf.toString() );
                         
                         if ((inputString.indexOf( "nextDirNum" ) != -1)   ) {
                            theseProps = nextDirNumProps;
                         } else if ((inputString.indexOf( "n2d" ) != -1)   ) {
                          theseProps = dirNumProps;
                         } else if ((inputString.indexOf( "d2n" ) != -1)   ) {
                          theseProps = reverseProps;
                         } else if ((inputString.indexOf( "userPrefs" ) != -1)   ) {
                          theseProps = userPrefProps;
                        }
                         
                         whichBuf.setLength(0);
                         break;
                      }
                      // inside a line, a comment character ends the line like a newline

                    case '\n':
                      // An LF right after a backslash-CR belongs to the same continuation, so it
                      // is skipped instead of ending the line.
                      if (state == CONTINUE)
                      {
                        state = IGNORE;
                        continue;
                      }
                      lineEnd = true;
                      break;
            
                    case '\r':
                      lineEnd = true;
                      break;

                    // Only the first = or colon splits key from value; later ones are kept as part
                    // of the value.
                    case '=':
                    case ':':
                      
                      if (whichBuf == keyBuf) {
                          whichBuf = elementBuf;
                          continue;
                        }
                      break;

                    case '\\':
                      state = SLASH;
                      continue;
                }

                if (lineEnd) {
                    
                    state = NONE;
                    queryingForKey = true;
                          
                    // A line is an entry if its key is non-empty or a separator was seen, so "=x"
                    // stores key "" with value "x" and a blank line stores nothing.
                    if ((keyBuf.length() > 0) || (whichBuf == elementBuf)) {
                            
                      // if key was followed by '=' or ':' or whitespace, then it should have a value
                             
                      if (theseProps != null) {
                        theseProps.put(keyBuf.toString(), elementBuf.toString());
                      }
                    } 
                    keyBuf.setLength(0);
                    elementBuf.setLength(0);
                    whichBuf = keyBuf;
                    continue;
                }

                // Whitespace is skipped at the start of a key or value and while skipping a
                // continued line's indent; the first whitespace after key text ends the key, and
                // whitespace inside a value is kept.
                if (Character.isWhitespace((char) nextChar)) {
                    
                    // convert for continuation line, do nothing for key/element string
                    
                    if (state == CONTINUE)
                    {
                        state = IGNORE;
                    }
                    if (whichBuf.length() == 0 || state == IGNORE)
                        continue;
                    if (whichBuf == keyBuf)
                    {
                        state = DONE;
                        continue;
                    }
               }
              
               if ((state == IGNORE) || (state == CONTINUE))
                   state = NONE;
          }
              
          // Once a character is kept the line is past its start, so a later # on it is no longer a
          // comment.
          queryingForKey = false;
          
          // After whitespace ended the key, the next kept character starts the value, so "key
          // value" splits at the space, and "key = value" still gives "value".
          if (state == DONE)
          {
              whichBuf = elementBuf;
              state = NONE;
                
          }
          
          whichBuf.append((char) nextChar);
        }
      
       // same followon code as when '\r' or '\n' encountered in loop
       
       if ((keyBuf.length() > 0) || (whichBuf == elementBuf)) {
         
        if (theseProps != null) {
          theseProps.put(keyBuf.toString(), elementBuf.toString());
        }
      }
        
        
    } finally {
      
      // close the instream
      
    if (instream != null)
        instream.close();
    }

        // The cache entry holds the caller's maps themselves, in the same section order that
        // storeAllProps uses.
        propsVector = new Vector();
        propsVector.addElement( nextDirNumProps );
        propsVector.addElement( dirNumProps );
        propsVector.addElement( reverseProps );
        propsVector.addElement( userPrefProps );
        
        synchronized (file2props) {
        file2props.put( propsFile, propsVector );
        }
    }
  }
}

/**
 * Adds every entry of fromProps into toProps, overwriting equal keys and keeping any other entries
 * already there.
 */
private void copyProps( Properties fromProps, Properties toProps ) {
  
  Enumeration keys = fromProps.keys();
  
  while( keys.hasMoreElements() ) {
    
    String current = (String) keys.nextElement();
    toProps.put( current, fromProps.get( current ) );
  }
}
}

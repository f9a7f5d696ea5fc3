/*
 * Recursively walks a directory tree and collects the absolute path of every non-directory whose
 * name equals a target name. The comparison is case-sensitive unless it is switched off.
 * searchDirectory stores the target name and, if it was given a directory, hands off to search,
 * which recurses into subdirectories. Matches are appended to one result list that is never
 * cleared, so a second search on the same object adds to the earlier hits.
 */
package net.fennetro.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSearchRecursive {

    private String fileNameToSearch;
    /**
     * getResult returns this list itself, not a copy, so callers see and can change the
     * accumulated hits.
     */
    private List<String> result = new ArrayList<>();
    private boolean caseSensitive = true;

    public String getFileNameToSearch() {
        return fileNameToSearch;
    }

    public void setFileNameToSearch(String fileNameToSearch) {
        this.fileNameToSearch = fileNameToSearch;
    }

    public List<String> getResult() {
        return result;
    }

    /**
     * Gives the first hit in the order listFiles produced it, or null when nothing matched.
     */
    public String getFirstResult() {
        if (result.size() > 0) {
            return result.get(0);
        }
        return null;
    }

    public void searchDirectory(File directory, String fileNameToSearch) {

        setFileNameToSearch(fileNameToSearch);

        if (directory.isDirectory()) {
            search(directory);
        } else {
            System.out.println(directory.getAbsoluteFile() + " is not a directory!");
        }

    }

    private void search(File file) {

        if (file.isDirectory()) {

            // listFiles can also return null for a readable directory, for example on an I/O
            // error, so the null check covers both cases.
            File[] files = file.canRead() ? file.listFiles() : null;
            if (files != null) {
                for (File temp : files) {
                    // Directories are only descended into and are never compared by name
                    // themselves.
                    if (temp.isDirectory()) {
                        search(temp);
                    } else {
                        if (isCaseSensitive()) {
                            if (getFileNameToSearch().equals(temp.getName())) {
                                result.add(temp.getAbsoluteFile().toString());
                            }
                        } else {
                            // With case sensitivity off, a target of "post.php" also matches a
                            // file named "Post.PHP".
                            if (getFileNameToSearch().equalsIgnoreCase(temp.getName())) {
                                result.add(temp.getAbsoluteFile().toString());
                            }
                        }
                    }
                }

            } else {
                System.out.println(file.getAbsoluteFile() + "Permission Denied");
            }
        }

    }

    public static void main(String[] args) {

        FileSearchRecursive obj = new FileSearchRecursive();
        obj.searchDirectory(new File("/Users/sampleuser/websites"), "post.php");

        int count = obj.getResult().size();
        if (count == 0) {
            System.out.println("\nNo result found!");
        } else {
            System.out.println("\nFound " + count + " result!\n");
            for (String matched : obj.getResult()) {
                System.out.println("Found : " + matched);
            }
        }
    }

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

}

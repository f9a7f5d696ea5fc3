/*
 * Sums the sizes of files found while walking a directory tree. Entries that cannot be read are
 * printed and skipped, and the method returns -1 if the walk throws.
 */
package net.fennetro.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicLong;

public class FennetroConstantsNoneAndroid {
	public static long getDirectorySize(Path p) {
		// A final AtomicLong holder lets the anonymous visitor add to a total that the method
		// reads after the walk.
		AtomicLong size = new AtomicLong(0);
		try {
			Files.walkFileTree(p, new SimpleFileVisitor<Path>() {

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {

					size.addAndGet(attrs.size());
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) {

					// Skip folders that can't be traversed
					System.out.println("skipped: " + file + " (" + exc + ")");

					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) {

					// Ignore errors traversing a folder
					if (exc != null) {
						System.out.println("had trouble traversing: " + dir + " (" + exc + ")");
					}

					return FileVisitResult.CONTINUE;
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
			// -1 separates a failure from 0, which is the result for a tree holding no file bytes.
			return -1;
		}
		return size.get();
	}

}

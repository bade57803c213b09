/*
 * Tests ZipExtractor and ZipEncryptionChoice. Archives are built with zip4j in a temporary folder,
 * each entry holding its own name as content, and the extracted tree is compared as sorted
 * relative paths.
 */
package com.zalvador

import java.io.File
import java.nio.file.Files
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class ZipTest {
  private val root: File = Files.createTempDirectory("zip").toFile()
  private val destination = File(root, "out")

  private fun archive(vararg entries: String): ZipFile = ZipFile(File(root, "test.zip")).apply {
    entries.forEach { name ->
      addStream(name.byteInputStream(), ZipParameters().apply { fileNameInZip = name })
    }
  }

  /**
   * drop(1) removes the destination folder itself from the walk.
   */
  private fun extracted() = destination.walk().drop(1).map { it.relativeTo(destination).path }.sorted().toList()

  @Test
  fun extractAllGivesFilesNestedFilesAndEmptyFolders() {
    ZipExtractor.extractAll(archive("a.txt", "dir/b.txt", "empty/"), destination.path)
    assertEquals(listOf("a.txt", "dir", "dir/b.txt", "empty"), extracted())
    assertEquals("dir/b.txt", File(destination, "dir/b.txt").readText())
  }

  @Test
  fun entryOutsideTheDestinationStopsExtraction() {
    // Extraction stops at the outside entry: the two entries before it remain, c.txt is never
    // written and nothing lands beside the destination.
    val zip = archive("a.txt", "b.txt", "../evil.txt", "c.txt")
    val error = assertThrows(Exception::class.java) { ZipExtractor.extractAll(zip, destination.path) }
    assertEquals("Zip entry is outside the destination: ../evil.txt", error.message)
    assertFalse(File(root, "evil.txt").exists())
    assertEquals(listOf("a.txt", "b.txt"), extracted())
  }

  @Test
  fun entryForTheDestinationItselfIsSkipped() {
    // "./" resolves to the destination itself; it is skipped, not rejected.
    ZipExtractor.extractAll(archive("./", "a.txt"), destination.path)
    assertEquals(listOf("a.txt"), extracted())
  }

  @Test
  fun encryptionChoiceParsesMethodNames() {
    // Null, empty and unknown names give STANDARD; "AES_192" gives AES_128.
    val names = listOf(null, "", "STANDARD", "AES-128", "AES-256", "AES_192", "ZIP")
    assertEquals(
        listOf("STANDARD", "STANDARD", "STANDARD", "AES_128", "AES_256", "AES_128", "STANDARD"),
        names.map { ZipEncryptionChoice.parse(it).name })
  }
}

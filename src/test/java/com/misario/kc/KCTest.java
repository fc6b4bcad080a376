/*
 * Drives the encryption tool in-process through KC.main, capturing what it prints, on random files
 * created in a per-test temporary folder. Most tests encrypt data.bin, delete or move the
 * original, then decrypt the .KC output, which restores data.bin by dropping the extension, and
 * compare bytes. Tests that need typed passwords run the tool in a separate JVM under expect
 * instead. filesLeft checks which files each run leaves behind, including that failures create
 * nothing.
 */
package com.misario.kc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each use of the tool through KC.main, as the start scripts call it, on files made in a
 * temporary folder.
 */
class KCTest {

    /**
     * JUnit gives each test a fresh folder, so filesLeft sees only that test's files and the fixed
     * name data.bin never collides.
     */
    @TempDir
    Path dir;

    /**
     * Runs KC.main with the given arguments and returns what it printed.
     */
    private static String run(String... args) {
        // The real stream is restored in finally so that an exception from main does not leave
        // later test output captured.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            KC.main(args);
        } finally {
            System.setOut(console);
        }
        return printed.toString();
    }

    /**
     * Random bytes do not compress, so the compressed file is as large as the original.
     */
    private Path randomFile(int size) throws IOException {
        byte[] data = new byte[size];
        // Unseeded, so the content differs on every run and the byte comparisons cannot pass by
        // luck on fixed data.
        new Random().nextBytes(data);
        return Files.write(dir.resolve("data.bin"), data);
    }

    private Set<String> filesLeft() throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(f -> f.getFileName().toString()).collect(Collectors.toSet());
        }
    }

    @Test
    void helpPrintsUsage() {
        String printed = run("-h");
        assertTrue(printed.contains("Usage:"));
        assertTrue(printed.contains("runKC.bat -e -s 1024 myFile.bin password1"));
    }

    @Test
    void encryptsAndDecryptsAFileOfSeveralBlocks() throws IOException {
        Path file = randomFile(600 * 1024);
        byte[] original = Files.readAllBytes(file);
        assertTrue(run("-e", file.toString(), "pw").contains("File successfully encrypted"));
        assertFalse(Arrays.equals(original, Files.readAllBytes(dir.resolve("data.bin.KC"))));
        // Moving the original away makes decryption create data.bin afresh rather than take the
        // backup path tested below.
        Files.move(file, dir.resolve("moved"));
        assertTrue(run("-d", file + ".KC", "pw").contains("File successfully decrypted"));
        assertArrayEquals(original, Files.readAllBytes(file));
    }

    @Test
    void slicesAndRecombines() throws IOException {
        Path file = randomFile(3000);
        byte[] original = Files.readAllBytes(file);
        // With slices of 1 kb, the 3000 incompressible bytes need three slices, since 3000 / 1024
        // rounds up to 3; they are numbered from 0001 with four digits.
        run("-e", "-s", "1", file.toString(), "pw");
        Files.delete(file);
        assertEquals(Set.of("data.bin.KC.0001", "data.bin.KC.0002", "data.bin.KC.0003"), filesLeft());
        // Only the first slice is named; the tool finds the rest and recombines them.
        assertTrue(run("-d", file + ".KC.0001", "pw").contains("File successfully decrypted and combined!"));
        assertArrayEquals(original, Files.readAllBytes(file));
    }

    @Test
    void decryptingOverAnExistingFileKeepsItAsBackup() throws IOException {
        Path file = randomFile(100);
        byte[] original = Files.readAllBytes(file);
        run("-e", file.toString(), "pw");
        Files.writeString(file, "older");
        // The backup name carries this modification time in milliseconds, so 1234000 gives
        // data.bin.1234000.bak.
        Files.setLastModifiedTime(file, FileTime.fromMillis(1234000));
        run("-d", file + ".KC", "pw");
        assertEquals("older", Files.readString(dir.resolve("data.bin.1234000.bak")));
        assertArrayEquals(original, Files.readAllBytes(file));
        // A directory in the way of the backup name makes the rename fail
        Files.writeString(file, "newer");
        Files.setLastModifiedTime(file, FileTime.fromMillis(5678000));
        Files.createDirectory(dir.resolve("data.bin.5678000.bak"));
        assertTrue(run("-d", file + ".KC", "pw").contains("Could not rename"));
        // When the backup rename fails, the existing file is left as it was rather than
        // overwritten.
        assertEquals("newer", Files.readString(file));
    }

    @Test
    void promptsEncryptIntoSlicesAndRecombine() throws Exception {
        Path file = randomFile(3000);
        byte[] original = Files.readAllBytes(file);
        // The same 3000-byte size as slicesAndRecombines, so the prompt path is expected to
        // produce the same three slices.
        answerPrompts("e", file);
        Files.delete(file);
        assertEquals(Set.of("data.bin.KC.0001", "data.bin.KC.0002", "data.bin.KC.0003"), filesLeft());
        answerPrompts("d", dir.resolve("data.bin.KC.0001"));
        assertArrayEquals(original, Files.readAllBytes(file));
    }

    /**
     * Passwords are read from System.console(), so expect starts the tool in a terminal and
     * answers its prompts with prompts.exp.
     */
    private static void answerPrompts(String mode, Path file) throws Exception {
        // The script is loaded from the test classpath, and the compiled classes folder is passed
        // on so the child JVM can start KC.
        String script = Path.of(KCTest.class.getResource("/prompts.exp").toURI()).toString();
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        String classes = Path.of(KC.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        Process expect = new ProcessBuilder("expect", script, java, classes, mode, file.toString())
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe, and it
        // becomes the failure message.
        String printed = new String(expect.getInputStream().readAllBytes());
        assertEquals(0, expect.waitFor(), printed);
    }

    @Test
    void rejectsInvalidParameters() throws IOException {
        Path file = randomFile(100);
        assertTrue(run("-x", file.toString(), "pw").contains("first parameter can only be '-d' or '-e'"));
        // Each call differs from a valid command in one argument, so each message is tied to one
        // check.
        assertTrue(run("-e", "-x", "1", file.toString(), "pw").contains("Second parameter should be '-s' or a filename."));
        assertTrue(run("-e", "-s", "ten", file.toString(), "pw").contains("Slice size passed: 'ten' is not a valid integer."));
        assertTrue(run("-e", "-s", "0", file.toString(), "pw").contains("Slice size 0kb is not valid."));
        assertTrue(run("-e", dir.resolve("missing").toString(), "pw").contains("Filename '" + dir.resolve("missing") + "' does not exist"));
        // Only the input remains, so none of the rejected commands wrote an output file.
        assertEquals(Set.of("data.bin"), filesLeft());
    }

    @Test
    void decryptsOnlyNamesEndingInKc() throws IOException {
        Path file = randomFile(100);
        // A name without .KC and a name with .KC not at the end are reported with different
        // messages.
        assertTrue(run("-d", file.toString(), "pw").contains("Could not determine new filename from file '" + file + "'"));
        Files.move(file, dir.resolve("data.KC.bin"));
        assertTrue(run("-d", dir.resolve("data.KC.bin").toString(), "pw").contains("Only files with the '.KC' extension can be decrypted"));
    }

    @Test
    void wrongPasswordLeavesNoDecryptedOrTemporaryFile() throws IOException {
        Path file = randomFile(3000);
        run("-e", file.toString(), "pw");
        // Both a whole .KC file and a set of slices are made from the same input, so both decrypt
        // paths see the wrong password.
        run("-e", "-s", "1", file.toString(), "pw");
        Files.delete(file);
        // A wrong key passes the padding check about once in 256 tries and then fails to
        // decompress, so only the start of the error line is certain.
        assertTrue(run("-d", file + ".KC", "wrong").contains("There was an error"));
        assertTrue(run("-d", file + ".KC.0001", "wrong").contains("There was an error"));
        // Every encrypted file survives, and neither data.bin nor any partly written file is left.
        assertEquals(Set.of("data.bin.KC", "data.bin.KC.0001", "data.bin.KC.0002", "data.bin.KC.0003"), filesLeft());
    }
}

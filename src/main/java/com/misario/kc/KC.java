/*
 * Collects the settings for one file encryption or decryption run, either from command-line
 * arguments or from interactive prompts, then hands them to KEncryptor. main picks the input path:
 * a lone -h prints usage, three or more arguments go through getCommandLineParams, and any other
 * argument count runs getOptions, which calls the prompt helpers in an order set by the chosen
 * mode. Both paths fill the instance fields and the static Password array. main then reads the
 * fields through the getters, calls encrypt or decrypt, and overwrites Password with spaces once
 * that call returns.
 */
package com.misario.kc;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 *
 * KC.java
 *
 * Main entry point for the command line utility.  This class will be responsible
 * for obtaining the encryption options and the password from the user.
 **/

    public class KC {

        /**
         * Shared by the filename, mode, split and slice-size prompts; passwords are read through
         * the Console instead, so they are not echoed.
         */
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        private boolean m_encrypt = true;
        private boolean m_split = false;
        /**
         * Stays empty until a path confirms that the named file exists.
         */
        private String m_filename = new String();
        /**
         * Keeps its default of 1024 when no size is given, and main passes it to encrypt even when
         * splitting is off.
         */
        private int m_sliceSizeKb = 1024;
        /**
         * Static, so it is not tied to the KC instance that fills it; both success paths assign it
         * before main blanks it.
         */
        public static char[] Password;

        public static void main(String[] args) {
            KC kc = new KC();
            // -h is recognised only as the sole argument; "-h" together with other arguments goes
            // to the parser and fails its first check.
            if ((args.length == 1) && (args[0].compareToIgnoreCase("-h") == 0)) {
                //Show how to use the tool
                kc.showUsage();
                return;
            }
            boolean encryptionOptionsOK = false;
            // One or two arguments other than a lone -h are not rejected; they fall through to the
            // interactive prompts.
            if (args.length >= 3) {
                //Assume command line parameters used
                encryptionOptionsOK = kc.getCommandLineParams(args);
            } else {
                //Get encryption parameters from user using the prompt interface
                encryptionOptionsOK = kc.getOptions();
            }
            // Each failing path has already printed its reason, so main just stops before any file
            // is touched.
            if (!encryptionOptionsOK) {
                return;
            }
            KEncryptor misarioEncryption = new KEncryptor();
            if (kc.isM_encrypt()) {
                misarioEncryption.encrypt(kc.getM_filename(), kc.isM_split(), kc.getM_sliceSizeKb());
            } else {
                misarioEncryption.decrypt(kc.getM_filename());
            }
            // Password is non-null here because returning true from either path requires it to
            // have been assigned.
            Arrays.fill(Password,' ');
        }

        /**
         * The banner prints on every construction, so it also appears above the usage text.
         */
        public KC() {
            System.out.println("");
            System.out.println("  Misario Multi-platform File Crypto Tool FREE");
            System.out.println("  -----------------------------------------------");
            System.out.println("      ** for non-commercial purposes only **");
            System.out.println("");
        }

    private void showUsage() {
        System.out.println("");
        System.out.println("  Usage:");
        System.out.println("");
        System.out.println("  > runKC.bat (runKC.sh on UNIX)");
        System.out.println("  Run with no parameters to be prompted for values.");
        System.out.println("");
        System.out.println("  > runKC.bat -h");
        System.out.println("  Shows these instructions");
        System.out.println("");

        System.out.println("  > runKC.bat [-e or -d] [-s slice-size] filename password");
        System.out.println("  -e : To encrypt a file");
        System.out.println("  -d : To decrypt a file");
        System.out.println("  -s slice-size: Optional.  Used only with '-e' option.  Indicates file will be sliced");
        System.out.println("               into chunks 'slice-size' kilobytes each.");
        System.out.println("  filename : The file to encrypt or decrypt.");
        System.out.println("             Only files ending in .KC can be decrypted.");
        System.out.println("             For multi-part files only the first file (ending in .KC.0001) needs to be specified.");
        System.out.println("  password : The password used to encrypt or decrypt.");
        System.out.println("");
        System.out.println("  Examples:");
        System.out.println("  > runKC.bat -e myFile.bin password1");
        System.out.println("  Encrypts the file myFile.bin to myFile.bin.KC");
        System.out.println("");
        System.out.println("  > runKC.bat -d myFile.bin.KC password1");
        System.out.println("  Decrypts the file myFile.bin.KC to myFile.bin");
        System.out.println("");
        System.out.println("  > runKC.bat -e -s 1024 myFile.bin password1");
        System.out.println("  Encrypts the file myFile.bin to several files, each 1024kb in size.  Files will be named:");
        System.out.println("    myFile.bin.KC.0001");
        System.out.println("    myFile.bin.KC.0002");
        System.out.println("    myFile.bin.KC.0003");
        System.out.println("    ...");
        System.out.println("");
        System.out.println("  > runKC.bat -d myFile.bin.KC.0001 password1");
        System.out.println("  Decrypts the set of files (myFile.bin.KC.0001, myFile.bin.KC.0002 etc) to myFile.bin");
        System.out.println("");
    }


    /**
     * Reads the arguments left to right with a moving index. For {"-e","-s","1024","a.bin","pw"}:
     * index 0 picks encrypt, index 1 must be -s, index 2 parses 1024, index 3 must name an
     * existing file, and index 4 becomes the password. With exactly three arguments the -s block
     * is skipped, so index 1 is the filename.
     */
    private boolean getCommandLineParams(String[] args) {
        int i = 0;

        //First parameter indicates whether we are encrypting or decrypting
        if (args[i].compareToIgnoreCase("-d") == 0) {
            setM_encrypt(false);
        } else if (args[i].compareToIgnoreCase("-e") == 0) {
            setM_encrypt(true);
        } else {
            System.out.println("Invalid parameter passed.  first parameter can only be '-d' or '-e'");
            return false;
        }
        i++;

        //Next parameter blank or -s to indicate that we want to split the resulting file into slices
        if (args.length > 3) {
            if (args[i].compareToIgnoreCase("-s") != 0) {
                System.out.println("Invalid parameter passed.  Second parameter should be '-s' or a filename.");
                return false;
            }
            setM_split(true);
            i++;
            //Get the slice size from the next parameter
            try {
                setM_sliceSizeKb(Integer.parseInt(args[i]));
                i++;
            } catch (NumberFormatException e) {
                // Inside this block the index is always 2 when parsing fails, so args[2] is the
                // rejected value.
                System.out.println("Invalid parameter passed.  Slice size passed: '" + args[2] + "' is not a valid integer.");
                return false;
            }

        }

        //Next parameter is the filename
        if (!(new File(args[i])).exists()) {
            System.out.println("Invalid parameter passed.  Filename '" + args[i] + "' does not exist");
            return false;
        }
        setM_filename(args[i]);
        i++;

        //Next parameter is the password
        if (i >= args.length) {
            System.out.println("Invalid parameter passed.  No password given after the filename.");
            return false;
        }
        Password = args[i].toCharArray();

        return true;
    }

    /**
     * Any exception thrown by a helper is caught below and turns into a false result, so main
     * quits without running the operation.
     */
    private boolean getOptions() {

        try {
            //Find out if we are encrypting or decrypting using the UI
            System.out.println("  Do you wish to encrypt or decrypt a file?");
            // The mode has to come first because it decides which branch runs and which questions
            // follow.
            getEncryptDecryptOption();

            if (this.isM_encrypt()) {
                System.out.println("");
                System.out.println("  Please provide the filename to encrypt.");
                getFilenameOption();

                //Find out if we want just the 1 file or multiple pieces
                System.out.println("");
                System.out.println("  Would you also like to split the resulting file across several smaller files?");
                getSplitOption();
                // The size prompt runs only after a yes, otherwise m_sliceSizeKb keeps its current
                // value.
                if (this.isM_split()) {
                    System.out.println("");
                    System.out.println("  What do you want the maximum size of each of the split files to be?");
                    getSliceSizeOption();
                }

                System.out.println("");
                System.out.println("  Please provide the password to encrypt this file.");
                System.out.println("  Note: This password will be required to successfully decrypt the file.");
                getPasswordOption();

            } else {
                System.out.println("");
                System.out.println("  Please provide the filename to decrypt.");
                System.out.println("  Note: if you have several split files to decrypt please just specify the");
                System.out.println("        first file in the set.  This will be named [filename].KC.0001");
                System.out.println("        The remaining files in the set must all be in the same directory as the first");
                System.out.println("        and the set must be complete in order for decryption to succeed.");
                getFilenameOption();
                System.out.println("");
                System.out.println("  Please provide the password to decrypt this file.");
                System.out.println("  Note: This password must be the same one used to originally encrypt the file.");
                getPasswordOption();
            }
            System.out.println("");
        } catch (Exception e) {
            System.out.println("  There was a problem obtaining the options. " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Repeats until both entries match exactly. Each pass replaces Password with a new array from
     * the first entry.
     */
    private void getPasswordOption() {
        char[] password2;
        boolean passwordMismatch;

        Console c = System.console();
        do {
            Password = c.readPassword("  Enter password: ");
            password2 = c.readPassword("  Re-enter password: ");
            // Arrays.equals compares length and every character, so an extra trailing space counts
            // as a mismatch.
            passwordMismatch = !Arrays.equals(Password, password2);
            if (passwordMismatch) {
                System.out.println("  Passwords don't match. Please try again.");
            }
            // Only the confirmation copy is wiped; the first entry stays in Password for the
            // encryptor.
            Arrays.fill(password2, ' ');
        } while (passwordMismatch);
    }

    /**
     * Strips one leading and one trailing double quote, each on its own, so a pasted "C:\my
     * file.bin" becomes C:\my file.bin. Spaces around the quotes are not trimmed, so they block
     * the stripping.
     */
    private void getFilenameOption() {
        boolean satisfied = false;
        while (!satisfied) {
            System.out.print("  Filename: ");
            String response = null;
            try {
                //Read the response
                response = br.readLine();
                //If someone cut-and-pasted remove quotes
                if (response.startsWith("\"")) {
                    response = response.substring(1);
                }
                if (response.endsWith("\"")) {
                    response = response.substring(0, response.length()-1);
                }

                //Check if the file exists
                if (!(new File(response)).exists()) {
                    System.out.println("  The file " + response + " does not exist.  Please enter a valid filename.");
                    System.out.println("  Note: you may have to enter the full path of the file if the file is not in the current directory.");
                    // Skips setting the field and goes round the loop to prompt again.
                    continue;
                }
                this.setM_filename(response);
                satisfied=true;
            } catch (IOException e) {
                System.out.println("  There was an error trying to read your response.");
                // A read failure ends the whole program with status 1 rather than returning to
                // getOptions.
                System.exit(1);
            }
        }
    }

    private void getEncryptDecryptOption() {
        boolean satisfied = false;
        while (!satisfied) {
            System.out.print("  [e]ncrypt [d]ecrypt: ");
            String response = null;
            try {
                response = br.readLine();
                // The whole line must be a single letter in either case, so typing "encrypt" is
                // rejected and asked again.
                if (response.compareToIgnoreCase("E") == 0) {
                    this.setM_encrypt(true);
                    satisfied=true;
                } else if (response.compareToIgnoreCase("D") == 0) {
                    this.setM_encrypt(false);
                    satisfied=true;
                } else {
                    System.out.println("  Please enter 'e' to encrypt or 'd' to decrypt");
                }
            } catch (IOException e) {
                System.out.println("  There was an error trying to read your response.");
                System.exit(1);
            }
        }
    }

    private void getSliceSizeOption() {
        boolean satisfied = false;
        while (!satisfied) {
            System.out.print("  Size in kilobytes: ");
            String response = null;
            try {
                response = br.readLine();
                // End of input is turned into the same error as a failed read, so it exits instead
                // of looping forever on null.
                if (response == null) {
                    throw new IOException("End of input");
                }
                try {
                    // Any value Integer.parseInt accepts is kept, including zero and negative
                    // numbers; text such as "1k" or "1,024" is rejected and asked again.
                    this.setM_sliceSizeKb(Integer.parseInt(response));
                    satisfied=true;
                } catch (Exception e) {
                    System.out.println("  Number not recognised.  Please enter a valid  integer.");
                }
            } catch (IOException e) {
                System.out.println("  There was an error trying to read your response.");
                System.exit(1);
            }
        }
    }

    private void getSplitOption() {
        boolean satisfied = false;
        while (!satisfied) {
            System.out.print("  [y]es or [n]o: ");
            String response = null;
            try {
                response = br.readLine();
                // Same exact single-letter rule as the mode prompt; "yes" or "no" typed in full is
                // rejected.
                if (response.compareToIgnoreCase("Y") == 0) {
                    this.setM_split(true);
                    satisfied=true;
                } else if (response.compareToIgnoreCase("N") == 0) {
                    this.setM_split(false);
                    satisfied=true;
                } else {
                    System.out.println("  Please enter 'y' to split files or 'n' keep file the same size");
                }
            } catch (IOException e) {
                System.out.println("  There was an error trying to read your response.");
                System.exit(1);
            }
        }
    }

    /**
     * main reads this and the other getters only after option collection has succeeded.
     */
    public boolean isM_encrypt() {
        return m_encrypt;
    }
    public void setM_encrypt(boolean m_encrypt) {
        this.m_encrypt = m_encrypt;
    }
    public boolean isM_split() {
        return m_split;
    }
    public void setM_split(boolean m_split) {
        this.m_split = m_split;
    }

    public String getM_filename() {
        return m_filename;
    }

    public void setM_filename(String m_filename) {
        this.m_filename = m_filename;
    }
    public int getM_sliceSizeKb() {
        return m_sliceSizeKb;
    }

    public void setM_sliceSizeKb(int m_sliceSizeKb) {
        this.m_sliceSizeKb = m_sliceSizeKb;
    }
}

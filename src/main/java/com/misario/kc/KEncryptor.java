package com.misario.kc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Random;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handles the encryption and decryption of files.
 */
public class KEncryptor 
{
	String extension = ".KC";
	int numLeadingZeros = 4;
	String fileExtFormat = "";
	
	int LEN_SALT = 8;		// number of bytes to use for the PBE salt
	int LEN_IV   = 16;		// number of bytes to use for the AES initialisation vector
	int AES_KEY_LEN = 256;  // AES key length in bits
	
	public KEncryptor()
	{
		fileExtFormat = "%0" + this.numLeadingZeros + "d";
	}//------------------------------------------------------
	
	/**
	 * Compress and encrypt a file
	 * @param filename File to encrypt
	 * @param sliceFile True to slice the output into a multi-part set
	 * @param numKb Number of KB to slice each part if sliceFile was selected
	 */
	protected void encrypt(String filename, boolean sliceFile, int numKb)
	{
		print("Compressing " + filename + "...");
		String tmp = getTmpFilename(filename);
		boolean ok = compressFile(filename, tmp);
		
		if (ok)
		{
			print("File compressed ok.");
			// encrypt the data
			this.print("Encrypting " + filename + "....");
			String file = filename + this.extension;
			
			if (sliceFile)
			{
				this.encryptAsMultiPartSet(tmp, file, numKb);
			}
			else
			{
				this.encipherFile(tmp, file, true);
			}
		}
		
		File tmpFile = new File(tmp);
		if (null != tmpFile)
		{
			tmpFile.delete();
		}
	}//------------------------------------------------------
	
	/**
	 * Decrypt a file, calling the slice or standard routines as required.
	 * @param filename File to decrypt
	 */
	protected void decrypt(String filename)
	{
		this.print("Decrypting " + filename + "....");
		
		// first of all sort out the new file name
		String file = null;
		
		try
		{	
			file = filename.substring(0, filename.lastIndexOf(this.extension));
			if (!this.checkForOrigFile(file))
			{
				return;
			}
		}
		catch (Exception e)
		{
			this.print("Decryption failed.  Could not determine new filename from file '" + filename + "'");
			return;
		}
		
		// decrypt using a temporary file then decompress to the final file
		boolean ok = false;
		String tmp = this.getTmpFilename(filename);
		
		if (filename.endsWith("001"))
		{
			// encrypted as an n partition set
			ok = this.decryptMultiPartSet(filename, file, tmp);
		}
		else if (filename.endsWith(this.extension))
		{
			ok = this.encipherFile(filename, tmp, false);
		}
		else
		{
			print("Decryption failed.  Only files with the '" + this.extension + "' extension can be decrypted");
			return;
		}
		
		if (ok)
		{
			print("Decompressing " + file + "...");
			if (decompressFile(tmp, file))
			{
				print("File decompressed ok.");
			}
		}
		
		File tmpFile = new File(tmp);
		if (null != tmpFile)
		{
			tmpFile.delete();
		}
	}//------------------------------------------------------
	
	/**
	 * Generate the name of a temporary file for processing.  
	 * @param baseName Name the temporary file is based on
	 * @return The first unused temporary file name
	 */
	private String getTmpFilename(String baseName)
	{
		int count = 1;
		String tmpfile = baseName + "." + count + ".tmp";
		File file = new File(tmpfile);
		boolean found = file.exists();
		
		while (found)
		{
			count++;
			tmpfile = baseName + "." + count + ".tmp";
			file = new File(tmpfile);
			found = file.exists();
		}
		
		return tmpfile;
	}//------------------------------------------------------
	
	/**
	 * Compress the input file with the GZIP algorithm.
	 * @param infile
	 * @param outfile
	 * @return True on success
	 */
	private boolean compressFile(String infile, String outfile)
	{
		long count = 0;
		
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(outfile));
			FileInputStream in = new FileInputStream(infile))
		{
	        byte[] buf = new byte[2048];
	        int len;
	        
	        while ((len = in.read(buf)) > 0) 
	        {
	        	out.write(buf, 0, len);
	        	count += len;
	        	System.out.print("\r  Processed " + count + " bytes.");
	        }
	        
	        out.finish();
		}
		catch (IOException e)
		{
			print("There was an error compressing the data (" + e.getMessage() + ")");
			return false;
		}
		
		return true;
	}//------------------------------------------------------
	
	/**
	 * Decompress the input file with the GZIP algorithm
	 * @param infile
	 * @param outfile
	 * @return True on success
	 */
	private boolean decompressFile(String infile, String outfile)
	{
		long count = 0;
		
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(infile));
			OutputStream out = new FileOutputStream(outfile))
		{
	        byte[] buf = new byte[2048];
	        int len;
	        
	        while ((len = in.read(buf)) > 0) 
	        {
	        	out.write(buf, 0, len);
	        	count += len;
	        	System.out.print("\r  Processed " + count + " bytes.");
	        }
		}
		catch (IOException e)
		{
			print("There was an error decompressing the data (" + e.getMessage() + ")");
			new File(outfile).delete();
			return false;
		}
		
		return true;
	}//------------------------------------------------------
	
	/**
	 * Print a status message
	 * @param msg
	 */
	private void print(String msg)
	{
		System.out.println("  " + msg);
	}//------------------------------------------------------
	
	/**
	 * Check if the decrypted file already exists.  If so, back it up.
	 * @param file
	 * @return False if the file exists and could not be backed up
	 */
	private boolean checkForOrigFile(String file)
	{
		File f = new File(file);
		
		if (f.exists())
		{
			// the original file exists, so backup the file before overwriting
			String backup = file + "." + f.lastModified() + ".bak";
			print("Original file " + file + " exists.  Renaming to " + backup); 
			if (!f.renameTo(new File(backup)))
			{
				print("Decryption failed.  Could not rename " + file + " to " + backup);
				return false;
			}
		}
		
		return true;
	}//------------------------------------------------------

	
	/**
	 * Decrypts a multi-part file set and recombines.
	 * @param first First file of the set
	 * @param newFile Name of the original file the set was created from
	 * @param tmp File to recombine to
	 * @return True on success
	 */
	private boolean decryptMultiPartSet(String first, String newFile, String tmp)
	{
		String current = first;
		int numFiles = 1;
		File f = null;
		long numBytes = 0;
		FileOutputStream out = null;
		
		print("Recombining " + first);
		
		try
		{
			f = new File(tmp);
			out = new FileOutputStream(f, true);
			
			while (null != current)
			{
				// load the file
				byte[] data = this.loadFile(current);
				if (null == data)
				{
					print("File: " + current + " could not be read.  Aborting operation!");
					return false;
				}
				
				// decrypt the data
				byte[] plain = this.decryptData(data);
				if (null == plain)
				{
					print("Data in file: " + current + " could not be decrypted.  Aborting operation!");
					return false;
				}
				
				// now recombine with all the other bits
				out.write(plain);
				out.flush();
				numBytes += plain.length;
				
				// check if there are more files to decrypt
				numFiles++;
				System.out.print("\r  Processed " + (numBytes / 1024) + "kb.  File " + current + " combined.");
				current = newFile + extension + "." + String.format(this.fileExtFormat, numFiles);
				if (!(new File(current).exists()))
				{
					current = null;	
				}
			}
			
			this.print("");
			this.print("File successfully decrypted and combined!");
		}
		catch (Exception e)
		{
			print("There was an error combining the file " + tmp + ".  Slice " + current + " failed.  " + e.getMessage());
			if (null != f)
			{
				if (f.exists())
				{
					f.delete();
				}
			}
			return false;
		}
		finally
		{
			try
			{
				if (null != out)
				{
					out.close();
				}
			} catch (Exception e){}
		}
		
		return true;
	}//------------------------------------------------------
	
	/**
	 * Generic method used by the encrypt and decrypt routines to extract, encrypt/decrypt 
	 * and recombine the parts.
	 * @param in Input file
	 * @param out Output filename
	 * @param encrypt True, if this is an encrypt operation
	 * @return True on success
	 */
	private boolean encipherFile(String in, String out, boolean encrypt)
	{
		File inFile = new File(in);
		File outFile = new File(out);
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		long toProcess = inFile.length();
		int partSize = 256 * 1024;
		byte[] data = null;
		int len = 0;
		long numBytes = 0;
		
		// adjust the amount to process on each pass to account for the data overhead required for the 
		// encryption mechanism
		if (!encrypt)
		{
			partSize = partSize + LEN_SALT + LEN_IV + 16;  // extra 16 = AES padding block
		}
		
		if (toProcess == 0)
		{
			print("File " + in + " is empty.  Nothing to do.");
			return false;
		}
		
		try
		{
			inStream = new FileInputStream(inFile);
			outStream = new FileOutputStream(outFile);
			
			while (toProcess > 0)
			{
				// get the next block of data
				if (toProcess <= partSize)
				{
					partSize = (int)toProcess;
				}
				
				data = new byte[partSize];
				len = inStream.read(data, 0, partSize);
				toProcess -= len;
				
				// encrypt or decrypt
				if (encrypt)
				{
					data = this.encryptData(data);
				}
				else
				{
					data = this.decryptData(data);
				}
				
				if (null == data)
				{
					return false;
				}
				
				// recombine with all the other parts
				outStream.write(data);
				outStream.flush();
				numBytes += len;
				
				System.out.print("\r  Processed " + numBytes + " bytes.");
			}
			
			print("");
			print("File successfully " + ((encrypt) ? "encrypted" : "decrypted"));
		}
		catch (Exception e)
		{
			 print("There was an error " + ((encrypt) ? "encrypting" : "decrypting") + " the file " + in + ".  Error: " + e.getMessage());
			 
			 if (null != outFile)
			 {
				 if (outFile.exists())
				 {
					 outFile.delete();	
				 }
			 }
			 
			 return false;
		}
		finally
		{
			try
			{
				inStream.close();
				outStream.close();
			}catch (Exception e){};
		}
		
		return true;
	}//------------------------------------------------------
	
	/**
	 * Encrypt and slice a file into n number of partitions.  The slices are saved with
	 * an output filename in the form of: oldname.0001, oldname.0002 etc.
	 * @param tmpfile File to encrypt
	 * @param newFilename Base name of the slice files
	 * @param numKb Number of kb per file
	 */
	private void encryptAsMultiPartSet(String tmpfile, String newFilename, int numKb)
	{
		File tmp = new File(tmpfile);
		FileInputStream in = null;
		long toProcess = tmp.length();
		int numFiles = 0;
		int partSize = numKb * 1024;
		
		if (partSize == 0)
		{
			print("Slice size " + numKb + "kb is not valid.  Aborting operation!");
			return;
		}
		
		try
		{
			in = new FileInputStream(tmp);
			
			while (toProcess > 0)
			{
				// grab the next block and encrypt
				if (toProcess <= (numKb * 1024))
				{
					partSize = (int)toProcess;
				}
				
				byte[] data = new byte[partSize];
				int len = in.read(data, 0, partSize);
				toProcess -= len;
				numFiles++;
				
				data = this.encryptData(data);
				if (null == data)
				{
					print("Could not encrypt slice " + numFiles + " from file " + tmpfile + ".  Aborting operation!");
					return;
				}
				
				// save the data to the destination file
				String filename = newFilename + "." + String.format(this.fileExtFormat, numFiles);
				
				if (!this.saveFile(filename, data))
				{
					print("Could not save slice file " + filename + ".  Aborting operation!");
					return;
				}

				System.out.print("\r  Processed " + (numFiles * numKb) + "kb.  Saved file " + filename);
			}
			
			print("");
			print("File successfully encrypted and sliced!");
		}
		catch (Exception e)
		{
			print("There was an error slicing the file.  " + e.getMessage());
		}
		finally
		{
			if (null != in)
			{
				try
				{
					in.close();
				}catch(Exception e){}
			}
		}
	}//------------------------------------------------------
	
	/**
	 * Save an array of bytes to a file.  Returns true on success.
	 * @param filename File to save to
	 * @param data Data to save
	 * @return True on success
	 */
	public boolean saveFile(String filename, byte[] data)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(filename);
			try 
			{
				out.write(data);
			} 
			finally 
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			print("There was an error saving file " + filename + ". " + e.getMessage());
			return false;
		}
		
		return true;
	}//------------------------------------------------------
	
	/**
	 * Load the contents of a file and return as byte array.  Max size is just under 2 gig
	 * @param filename File to load
	 * @return File contents
	 */
	private byte[] loadFile(String filename)
	{
		
		try (InputStream is = new FileInputStream(filename))
		{
			File file = new File(filename);
		    long length = file.length();
		    
		    if (length > Integer.MAX_VALUE) 
		    {
		    	print("This file is too large to process in one go.  Use the 'slice' option to split the file into smaller chunks.");
		    	return null;
		    }
		    
		    // Create the byte array to hold the data
		    byte[] bytes = new byte[(int)length];
		    
		    int offset = 0;
		    int numRead = 0;
		    
		    while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) 
		    {
		        offset += numRead;
		    }
		    
		    // Ensure all the bytes have been read in
		    if (offset < bytes.length) 
		    {
		        print("There was an error reading file '" + filename + "'.  Could not read all the data");
		        return null;
		    }
		    
		    return bytes;
		}
		catch (Exception e)
		{
			print("There was an error reading file '" + filename + "'. " + e.getMessage());
			return null;
		}
	}//------------------------------------------------------
	
	/**
	 * Read a file, encrypt the data and save to a second filename
	 * @param infile File to read unencrypted data from.
	 * @param outfile File to output encrypted data to
	 */
	private void encryptFile(String infile, String outfile)
	{
		byte[] data = this.loadFile(infile);
		if (null == data)
		{
			return;
		}
		
		data = this.encryptData(data);
		if (null == data)
		{
			return;
		}
		
		saveFile(outfile, data);
		print("File " + infile + " successfully encrypted and saved as " + outfile);
	}//------------------------------------------------------

	/**
	 * Generate a number of crypto random bytes and return as array
	 * @param numBytes
	 * @return The random bytes
	 */
	private byte[] generateRandomBytes(int numBytes)
	{
		Random rand = new SecureRandom();
		byte[] result = new byte[numBytes];
		rand.nextBytes(result);
		return result;
	}//------------------------------------------------------

	/**
	 * Extract the salt from an encrypted file
	 * @param data Data to extract salt from
	 * @return the salt value
	 */
	private byte[] extractSalt(byte[] data)
	{
		byte[] salt = new byte[LEN_SALT];
		
		for (int cnt = 0; cnt < LEN_SALT; cnt++)
		{
			salt[cnt] = data[cnt];
		}
		
		return salt;
	}//------------------------------------------------------

	/**
	 * Extract the AES IV from an encrypted file
	 * @param data Data to extract IV from
	 * @return The IV value as a byte array
	 */
	private byte[] extractIV(byte[] data)
	{
		byte[] iv = new byte[LEN_IV];
		int offset = 0;
		
		for (int cnt = LEN_SALT; cnt < (LEN_SALT + LEN_IV); cnt++)
		{
			iv[offset] = data[cnt];
			offset++;
		}
		
		return iv;
	}//------------------------------------------------------
	
	/**
	 * Decrypt a file and save 
	 * @param infile File to read encrypted data from
	 * @param outfile File to output decrypted data to
	 */
	private void decryptFile(String infile, String outfile)
	{
		byte[] data = this.loadFile(infile);
		if (null == data)
		{
			return;
		}
		
		data = this.decryptData(data);
		if (null == data)
		{
			return;
		}
		
		saveFile(outfile, data);
		print("File " + infile + " successfully decrypted and saved as " + outfile);
	}//------------------------------------------------------
	
	/**
	 * Convert a byte array into upper case hex
	 * @param array
	 * @return The zero padded hex string
	 */
	public static String toHex(byte[] array)
	{
	    BigInteger bi = new BigInteger(1, array);
	    return String.format("%0" + (array.length * 2) + "X", bi);
	}//------------------------------------------------------
	
	/**
	 * Generate an AES key from the password
	 * @param salt Salt to use
	 * @return Secret Key or null if failed
	 */
	public SecretKey generateKey(byte[] salt)
	{
		
		SecretKey key = null;
		
		try
		{
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			KeySpec spec = new PBEKeySpec(KC.Password, salt, 1024, AES_KEY_LEN);
			SecretKey tmp = factory.generateSecret(spec);
			key = new SecretKeySpec(tmp.getEncoded(), "AES");
		}
		catch (Exception e)
		{
			print("There was an error generating the key from the password.  " + e.getMessage());
			return null;
		}
		
		return key;
	}//------------------------------------------------------
	
	/**
	 * ZLib decompression routine
	 * @param data Compressed data
	 * @return Decompressed data
	 */
	private  byte[] decompressData(byte[] data) 
	{
	    // Create the decompressor and give it the data to decompress
	    Inflater decompressor = new Inflater();
	    decompressor.setInput(data);
	    ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
	    
	    // Create an expandable byte array to hold the decompressed data
	    byte[] buf = new byte[1024];
	    
	    // Decompress the data
	    while (!decompressor.finished()) 
	    {
	        try 
	        {
	            int count = decompressor.inflate(buf);
	            bos.write(buf, 0, count);
	        }
	        catch (DataFormatException e) 
	        {
	        }
	    }
	    
	    try 
	    {
	        bos.close();
	    }
	    catch (IOException e) {}
	        
	    // Get the decompressed data
	    return bos.toByteArray();
	}//------------------------------------------------------
	
	/**
	 * ZLib Compression algorithm
	 * @param in Unencrypted data 
	 * @return Compressed data
	 */
	private byte[] compressData(byte[] in) 
	{
		// Create the compressor with highest level of compression
		Deflater compressor = new Deflater();
		compressor.setLevel(Deflater.BEST_COMPRESSION);
		
		// Give the compressor the data to compress
		compressor.setInput(in);
		compressor.finish();
		
		// Create an expandable byte array to hold the compressed data.
		ByteArrayOutputStream bos = new  ByteArrayOutputStream(in.length);
		
		// Compress the data
		byte[] buf = new byte[1024];
		while (!compressor.finished()) 
		{
			int count = compressor.deflate(buf);
			bos.write(buf, 0, count);
		}
		
		try 
		{
			bos.close();
	    } 
		catch (IOException e) {}
		
		// Get the compressed data
		return bos.toByteArray();
	}//------------------------------------------------------
	
	/**
	 * AES Encryption routine
	 * @param in Data to encrypt
	 * @return Salt, IV and encrypted data
	 */
	private byte[] encryptData(byte[] in)
	{
		byte[] salt = generateRandomBytes(LEN_SALT);
		byte[] iv 	= generateRandomBytes(LEN_IV);
		SecretKey key = this.generateKey(salt);
		if (null == key)
		{
			return null;
		}
		
		byte[] encrypted = null;
		
		try
		{	
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] data = cipher.doFinal(in);
			encrypted = new byte[data.length + LEN_IV + LEN_SALT];
			
			// combine the salt + iv + encrypted data into a single output
			System.arraycopy(salt, 0, encrypted, 0, LEN_SALT);
			System.arraycopy(iv, 0, encrypted, LEN_SALT, LEN_IV);
			System.arraycopy(data, 0, encrypted, LEN_SALT + LEN_IV, data.length);
		}
		catch (InvalidKeyException e)
		{
			print("There was an error encrypting the data.  Check that the Java Cryptography Extensions for your Java environment have been installed.  " + e.getMessage());
			return null;
		}
		catch (Exception e)
		{
			print("There was an error encrypting the data.  " + e.getMessage());
			return null;
		}
		
		return encrypted;
	}//------------------------------------------------------

	/**
	 * AES Decryption routine
	 * @param inData Salt, IV and encrypted data
	 * @return Decrypted data
	 */
	private byte[] decryptData(byte[] inData)
	{
		byte[] decrypted = null;
		byte[] salt = extractSalt(inData);
		byte[] iv = extractIV(inData);
		byte[] encrypted = new byte[inData.length - (LEN_SALT + LEN_IV)];
		System.arraycopy(inData, LEN_SALT + LEN_IV, encrypted, 0, encrypted.length);
		SecretKey key = generateKey(salt);
		if (null == key)
		{
			return null;
		}
		
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			decrypted = cipher.doFinal(encrypted);
		}
		catch (InvalidKeyException e)
		{
			print("There was an error decrypting the data.  Check that the Java Cryptography Extensions for your Java environment have been installed.  " + e.getMessage());
			return null;
		}
		catch (Exception e)
		{
			print("There was an error decrypting the data.  Check the password is correct.  " + "Error: "  + e.getMessage());
			return null;
		}

		return decrypted;
	}//------------------------------------------------------
	

}

/*
 * Holds a password-protected AES key that is saved to and read back from a ".skykey" file with
 * Java serialization. Each constructor draws a random salt and encrypts that salt under the AES
 * key to make a validation blob. It then wraps the key bytes by encrypting them once for each
 * 16-byte slice of a salted, iterated password hash. getPrivateKey rebuilds the same hash,
 * decrypts the slices in reverse order, and accepts the result only if it turns the validation
 * blob back into the salt. A separate 50-round string hash of a deletion password, seeded with the
 * same salt, is what checkDelete compares against.
 */
package com.example.maciejsolecki.skytale;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class SkyTaleKey implements Serializable
{

    /**
     * Saved key files carry this number, so changing it makes read fail on every existing file.
     */
    private static final long serialVersionUID=1;
    public String name = "keyone";
    public static final String defoultDelete="delete";
    public String delete; //delete key ---->delete object
    public static final String extenstion=".skykey";
    /**
     * The salt seeds the password hash, the deletion hash and the file ID, so replacing it
     * invalidates all three for an existing key.
     */
    public byte[] salt;
    /**
     * The number of hash rounds in HashPassword and buildAesKey; unwrapping only works with the
     * same count that wrapping used.
     */
    int iterations;


    /**
     * This is the salt encrypted under the unwrapped AES key; decrypting it back to the salt is
     * the password check.
     */
    byte[] validation;
    byte[] encryptedKey;
    String validationString;
    /**
     * Turns salt bytes into characters for hashing. Because it is static and mutable, changing it
     * alters every hash and stops existing keys from unwrapping.
     */
    public static String encoding="ISO-8859-15";
    public static final int idLength = 10;

    protected SkyTaleKey()
    {

    }

    /**
     * Makes a new random 16-byte AES key and wraps it under pass with the default 100000 hash
     * rounds.
     */
    public SkyTaleKey(String pass) throws NoSuchAlgorithmException, NoSuchProviderException, UnsupportedEncodingException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
    {

        this.salt = Cyphers.getSalt(20);
        this.iterations =defoultIterations;


        //HASLOWANIE POZWALA TEZ DOSTOSOWAC DLUGOSC HASLA
        //BO NIE MUSI BYC TAKA DLUGA JAK BYC MOZE MIEC PASSWORD
        byte[] symmetricSalt = Cyphers.getSalt(16);
        // privKey starts as the plain key bytes, and each pass of the loop below replaces it with
        // a new ciphertext.
        byte[] privKey = symmetricSalt;

        SecretKey AESvalidation = Cyphers.makeAesFromByte(symmetricSalt);
        this.validation = Cyphers.encryptAES(AESvalidation,this.salt);


        byte[] hashedpw = HashPassword(pass);


        // With a 32-byte hash, the size of a SHA-256 digest, this runs twice: slice 0..15 wraps
        // first and slice 16..31 wraps that result. buildAesKey has to undo the two steps in the
        // opposite order.
        for (int i = 0; i<hashedpw.length/16; i++ )
        {
            SecretKey AESHash = Cyphers.makeAesFromByte(hashedpw,i*16);
            privKey = Cyphers.encryptAES(AESHash,privKey);
        }

        encryptedKey = privKey;

        this.delete = generateDeletionKey(defoultDelete);


    }

    public SkyTaleKey(String pass, int iterations) throws NoSuchAlgorithmException, NoSuchProviderException, UnsupportedEncodingException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
    {

        this.salt = Cyphers.getSalt(20);
        this.iterations = iterations;


        //HASLOWANIE POZWALA TEZ DOSTOSOWAC DLUGOSC HASLA
        //BO NIE MUSI BYC TAKA DLUGA JAK BYC MOZE MIEC PASSWORD
        byte[] symmetricSalt = Cyphers.getSalt(16);
        byte[] privKey = symmetricSalt;

        SecretKey AESvalidation = Cyphers.makeAesFromByte(symmetricSalt);
        this.validation = Cyphers.encryptAES(AESvalidation,this.salt);


        byte[] hashedpw = HashPassword(pass);


        for (int i = 0; i<hashedpw.length/16; i++ )
        {
            SecretKey AESHash = Cyphers.makeAesFromByte(hashedpw,i*16);
            privKey = Cyphers.encryptAES(AESHash,privKey);
        }

        this.encryptedKey = privKey;

        this.delete = generateDeletionKey(defoultDelete);


    }

    /**
     * Wraps the caller's key bytes instead of a random key, under a fresh salt, so the same key
     * saved under two passwords gets two different IDs.
     */
    public SkyTaleKey(String pass, int iterations, byte[] encodedKey) throws NoSuchAlgorithmException, NoSuchProviderException, UnsupportedEncodingException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
    {
        this.salt = Cyphers.getSalt(20);
        this.iterations = iterations;


        this.validation = Cyphers.encryptAES(Cyphers.makeAesFromByte(encodedKey),this.salt);

        byte[] privKey = encodedKey;

        byte[] hashedpw = HashPassword(pass);

        for (int i = 0; i<hashedpw.length/16; i++ )
        {
            SecretKey AESHash = Cyphers.makeAesFromByte(hashedpw,i*16);
            privKey = Cyphers.encryptAES(AESHash,privKey);
        }

        this.encryptedKey = privKey;

        this.delete = generateDeletionKey(defoultDelete);

    }

    // Wraps the given AES key with a key derived from the new password
    public void updateKey(String newPassowrd, SecretKey newAES) throws UnsupportedEncodingException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException, NoSuchAlgorithmException, InvalidKeyException {

        // The current salt and iterations are kept, so the ID and the deletion hash stay as they
        // were; the validation blob is left unchanged.
        byte[] hashedPass = HashPassword(newPassowrd);
        byte[] newKey = newAES.getEncoded();

        for(int i=0; i<hashedPass.length/16; i++) {
            SecretKey AESkey = Cyphers.makeAesFromByte(hashedPass, i * 16);
            newKey = Cyphers.encryptAES(AESkey,newKey);
        }

        encryptedKey = newKey;

        // Marks the key as wrapped with HashPassword, so buildAesKey unwraps it the same way.
        update = UPDATE_NUMBER;


    }

    public Boolean checkDelete(String pass)
    {
        try
        {
            // Any exception from hashing counts as a mismatch, so checkDelete never throws.
            if (delete.equals(generateDeletionKey(pass)))
                return true;
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    public void setDelete(String del) throws UnsupportedEncodingException {
        this.delete = generateDeletionKey(del);
    }

    /**
     * Appends the salt, decoded with encoding, to the password and chains 50 string SHA256 calls.
     * The constructors store this hash for "delete", so that stays the deletion password until
     * setDelete changes it.
     */
    public String generateDeletionKey(String password) throws UnsupportedEncodingException {

        String toHash = password;

        toHash+=new String(salt, encoding);

        for(int i=0; i<50; i++)
        {
            toHash = Cyphers.SHA256(toHash);;
        }

        return toHash;

    }

    //MAN HASH
    private byte[] HashPassword(String pass) throws UnsupportedEncodingException {

        // Unlike generateDeletionKey, this hashes bytes: the salted string is encoded once, and
        // each round hashes the previous digest.
        String toHash = pass+new String(salt,encoding);

        byte[] hash = toHash.getBytes(encoding);

        for(int i=0; i<this.iterations; i++)
        {
            hash = Cyphers.SHA256(hash);
        }

        return hash;

    }
    /**
     * UPDATE_NUMBER for every key made here, since the constructors and updateKey wrap with
     * HashPassword; a key file read with 0 unwraps with the string-chained hash.
     */
    int update=UPDATE_NUMBER;
    //rename to getAesFromPassowrd
    private SecretKey buildAesKey(String pass) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
    {

        String toHash = pass;
        toHash+=new String(salt, encoding);


        for(int i=0; i<this.iterations; i++)
        {
            toHash = Cyphers.SHA256(toHash);;
        }

        // The string-chained hash is always computed but only used when update is not
        // UPDATE_NUMBER, for example a file read with update 0; otherwise the next line replaces
        // it.
        byte[] hashedpw = toHash.getBytes();
        if (update==UPDATE_NUMBER)
            hashedpw = HashPassword(pass);

        byte[] privKey = encryptedKey;

        // Walks the slices from last to first, so each decryption undoes the matching encryption
        // from wrapping; with a 32-byte hash, i goes 1 then 0.
        for (int i = hashedpw.length/16-1; i>=0; i-- )
        {
            SecretKey AESHash = Cyphers.makeAesFromByte(hashedpw,i*16);
            privKey = Cyphers.decryptAES(AESHash,privKey);
        }

        return Cyphers.makeAesFromByte(privKey);

    }


    /**
     * Returns true only when the validation blob decrypts under AESKey to text equal to the salt;
     * any exception while decrypting counts as a wrong key.
     */
    public Boolean validatePassowrd(SecretKey AESKey)
    {
        String saltString = new String(salt);
        String decrypted;

        try
        {
            byte[] decryptedBytes = Cyphers.decryptAES(AESKey,validation);
            decrypted = new String(decryptedBytes);

            if (saltString.equals(decrypted))
                {
                return true;
            }
        }
        catch (Exception e)
        {

        }
        return false;
    }

    /**
     * Every failure, whether in hashing, unwrapping or validation, is reported as the same "Wrong
     * password" SkyException.
     */
    public SecretKey getPrivateKey(String pass) throws SkyException {

        try{
        SecretKey returnKey =buildAesKey(pass);

        if (!validatePassowrd(returnKey))
        {
            throw new SkyException("Wrong password");

        }


        return returnKey;}
        catch (Exception e) {
            throw new SkyException("Wrong password");
        }
    }

    public void save(String path) throws SkyException {
        try {

            // The file is named with the ID plus ".skykey" inside path, so a key with the same ID
            // overwrites the earlier file.
            FileOutputStream out = new FileOutputStream(new File(path+"//"+this.toString()+extenstion));
            ObjectOutputStream objectOut = new ObjectOutputStream(out);
            objectOut.writeObject(this);
            objectOut.close();}
        catch (IOException e) {throw new SkyException("save nie dziala");}
    }


    /**
     * Deserialization is limited to SkyTaleKey, byte[] and String, the only classes its instance
     * fields use. Any other class in the stream, and any I/O or cast failure, becomes SkyException
     * "Object not found".
     */
    public static SkyTaleKey read(String filePath) throws SkyException {


        try{
        ObjectInputStream input;
        FileInputStream mem = new FileInputStream(new File(filePath));
        input = new ObjectInputStream(mem) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String className = desc.getName();
                if (!SkyTaleKey.class.getName().equals(className)
                        && !byte[].class.getName().equals(className)
                        && !String.class.getName().equals(className)) {
                    throw new InvalidClassException(className, "Unexpected class in key file");
                }
                return super.resolveClass(desc);
            }
        };
        SkyTaleKey key = (SkyTaleKey) input.readObject();
        input.close();

        return key;}
        catch (Exception e) {throw new SkyException("Object not found");
        }
    }

    @Override
    public String toString()
    {

        // Reads the salt as a signed big-endian number, prints it in decimal and keeps characters
        // 1 through 9. For example, "-123456789012..." gives "123456789", so a minus sign is
        // dropped, and for a positive number the first digit is dropped. A decimal string shorter
        // than ten characters makes substring throw.
        return new BigInteger(salt).toString().substring(1,idLength);
    }

    public static final int defoultIterations = 100000;
    /**
     * This value is stored in update. Changing it makes buildAesKey treat saved files carrying the
     * old value as string-hashed, so they no longer unwrap.
     */
    public static final int UPDATE_NUMBER=1292019;

    public String getID() {
        return this.toString();
    }
}

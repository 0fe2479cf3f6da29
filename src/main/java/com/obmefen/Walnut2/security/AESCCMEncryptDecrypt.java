/*
 * Implements an AES-CCM-style authenticated encryption for framed messages, built on AES ECB and
 * CTR calls from AESUtil. encryptdecryptdata is the shared core. From the nonce it builds a length
 * block, a header block and counter blocks, runs CTR, and computes an 8-byte tag with
 * getAuthentication over the plaintext, returning the tag followed by the text. encryptFinish and
 * encryptFinish1 prepend the aad and nonce to that result. decryptFinish splits a received frame,
 * decrypts it, recomputes the tag and compares it with equlesByte. The class keeps no fields, so
 * the key is passed into every call.
 */
package com.obmefen.Walnut2.security;

import com.obmefen.Walnut2.utils.AESUtil;
import com.obmefen.Walnut2.utils.GeilPublicMethod;

public class AESCCMEncryptDecrypt {

    /**
     * Builds a 16-byte AES block with the flag in byte 0, the nonce in bytes 1 to 13 and up to two
     * trailing bytes in positions 14 and 15. A nonce longer than 13 bytes, or trailing data longer
     * than 2, is left out and those positions stay zero.
     */
    private byte[] createIV(byte[] nonce, byte flag, byte[] aad) {
        byte[] bound_iv = new byte[16];
        bound_iv[0] = flag ;
        if(nonce != null&&nonce.length<=13){
            System.arraycopy(nonce,0,bound_iv,1,nonce.length);
        }
        if(aad != null&&aad.length<=2){
            System.arraycopy(aad,0,bound_iv,bound_iv.length-2,aad.length);
        }
        return bound_iv;
    }




    private byte[] createTop(byte[] toplength, byte[] topdata) {
        byte[] top = new byte[16];
        if (toplength == null || toplength.length != 2) {
            return null;
        }
        System.arraycopy(toplength, 0, top, 0, toplength.length);
        if (topdata == null || topdata.length != 2) {
            return null;
        }
        System.arraycopy(topdata, 0, top, 2, 2);
        return top;
    }

    private byte[] dataADD(byte[] adddata) {
        byte[] bound_add = new byte[16];
        if(adddata != null){
           byte[] addlength = GeilPublicMethod.shortByte((short)adddata.length);
            System.arraycopy(addlength,0,bound_add,0,addlength.length);
            if(adddata.length<=bound_add.length-2){
                System.arraycopy(adddata,0,bound_add,addlength.length,adddata.length);
            }else{
                System.out.println(".");
            }
        }
        return bound_add;
    }

    private byte[] xorData(byte[] xordata, byte[] contrast) {
        byte[] byte16_contrast = new byte[16];
        byte[] xorafterdata = xordata;
        if(contrast != null){
            if(xordata == null  ){
                xorafterdata = null;
            }else{
                xorafterdata = new byte[xordata.length];
                if(contrast.length<=16){
                    System.arraycopy(contrast,0,byte16_contrast,0,contrast.length);
                }
                for(int i=0;i<xordata.length;i++){
                    xorafterdata[i] = (byte)(xordata[i]^byte16_contrast[i]);
                }
            }
        }
        return xorafterdata;
    }

    // CBC-MAC over the message, masked with the encrypted first counter block; yields an 8-byte tag
    private byte[] getAuthentication(byte[] message, byte[] iv_ecb, byte[] key, byte[] iv_top, byte[] authenticationiv, byte[] nonce) {
        byte[] result ;
        byte[] share_iv = null;
        byte[] readlyxordata = new byte[16];
        // The tag-mask block further down copies 13 bytes from nonce, so nonce must hold at least
        // 13 bytes.
        if (message == null) {
            return null;
        }
        if(iv_ecb == null ){
            return null;
        }
        if(authenticationiv == null){
            return null;
        }
        // iv_top is the header block (aad length, then aad), zero-padded to 16 bytes; a null
        // header is treated as a block of zeros.
        if(iv_top == null){
            share_iv = new byte[16];
        }else if(iv_top.length<=16){
            share_iv = new byte[16];
            System.arraycopy(iv_top,0,share_iv,0,iv_top.length);
        }
        // Chaining starts from E(length block) XOR header block, and encrypting that value once
        // more gives the state that the first message block is XORed with.
        byte[] encrypt_data = AESUtil.AES_ECB_Encrypt_Decrypt(iv_ecb, key, true);
        byte[] iv_xordata = new byte[encrypt_data.length];
        for (int i = 0; i < encrypt_data.length; i++) {
            iv_xordata[i] = (byte) (encrypt_data[i] ^ share_iv[i]);
        }

        // Example: a 20-byte message gives one full block and a 4-byte remainder; the full block
        // is XORed into the state, then the remainder branch encrypts that result, zero-pads the
        // last 4 bytes to 16 and XORs them in.
        int message_16_length = message.length/16;
        int message_remain = message.length%16;
        // For an empty message xordata is the same array as iv_xordata, so the final encryption
        // below yields the block already held in share_iv and the MAC covers only the length and
        // header blocks.
        byte[] xordata = message.length == 0 ? iv_xordata : new byte[16];
        share_iv = AESUtil.AES_ECB_Encrypt_Decrypt(iv_xordata, key, true);
        if (message_16_length != 0) {
            for (int i = 0; i < ((message_16_length)); i++) {
                System.arraycopy(message, (i * 16), readlyxordata, 0, 16);
                for (int j = 0; j < 16; j++) {
                    xordata[j] = (byte) (readlyxordata[j] ^ share_iv[j]);
                }
                // The last full block is not encrypted inside the loop; the remainder branch
                // encrypts it before mixing in the padded tail, or else the final encryption after
                // the loops does.
                if (i != (message_16_length - 1)) {
                    share_iv = AESUtil.AES_ECB_Encrypt_Decrypt(xordata, key, true);
                }
            }
        }
        if (message_remain != 0) {
            if(message_16_length != 0){
                share_iv = AESUtil.AES_ECB_Encrypt_Decrypt(xordata, key, true);
            }
            readlyxordata = new byte[16];
            System.arraycopy(message,message_16_length * 16,readlyxordata,0,message_remain);
            for (int j = 0; j < readlyxordata.length; j++) {
                xordata[j] = (byte) (readlyxordata[j] ^ share_iv[j]);
            }
        }
        byte[] authentication_data = AESUtil.AES_ECB_Encrypt_Decrypt(xordata,key, true);
        // The mask block has flag 0x01, the nonce and a zero counter, while data encryption starts
        // from counter one in encryptdecryptdata.
        byte[] oneIV = new byte[16];
        oneIV[0] = 0x01;
        System.arraycopy(nonce,0,oneIV,1,13);
        encrypt_data = AESUtil.AES_ECB_Encrypt_Decrypt(oneIV,key, true);
        for(int j = 0;j < 16 ;j++){
            xordata[j] = (byte) (encrypt_data[j] ^ authentication_data[j]);
        }
        if(xordata == null){
            return null;
        }
        // Only the first 8 bytes of the masked MAC are kept, matching the 8-byte tag slot in the
        // frames.
        authentication_data = new byte[8];
        System.arraycopy(xordata,0,authentication_data,0,authentication_data.length);
        if( authentication_data == null){
            return null;
        }
        result = authentication_data;
        return result;
    }




    /**
     * CTR encryption of the plaintext through AESUtil, starting from the counter-one block built
     * in encryptdecryptdata.
     */
    private byte[] encryptCTR(byte[] message ,byte[] iv_ctr ,byte[] key){
        return AESUtil.AES_CTR_Encrypt_Decrypt(message, key, iv_ctr, true);
    }


    /**
     * Builds an outgoing frame of aad, then nonce, then tag and ciphertext. Example: a 2-byte aad,
     * 13-byte nonce and 5-byte message give 2 + 13 + 8 + 5 = 28 bytes. A null message, nonce or
     * aad returns null.
     */
    public byte[] encryptFinish(byte[] message ,byte[] encryptnonce,byte[] aad ,byte[] key){
        byte[] postserver ;
        byte[] finishdata;
        byte[] brighttext ;
        if(message == null||encryptnonce == null || aad == null){
            System.out.println("....");
            return null;
        }
        brighttext = encryptdecryptdata(message,encryptnonce ,aad,false ,key);
        if(brighttext == null){
            System.out.println(".....");
            return null;
        }
        // length counts aad, nonce, the 8-byte tag and the ciphertext; decryptFinish requires the
        // unsigned value of aad[1] to equal this total.
        int length = (aad.length + brighttext.length +encryptnonce.length);
        finishdata = new byte[length];
        if(length==0||(length)!=Integer.parseInt(Integer.toHexString(aad[1]).replaceAll("ffffff",""),16)){
            int forcetranstoint = Integer.parseInt(Integer.toHexString(aad[1]).replace("ffffff",""),16);
            aad[1] = (byte) Integer.valueOf(forcetranstoint).intValue();
        }

        System.arraycopy(aad,0,finishdata,0,aad.length);
        System.arraycopy(encryptnonce,0,finishdata,aad.length,encryptnonce.length);
        System.arraycopy(brighttext,0,finishdata,aad.length+encryptnonce.length,brighttext.length);
        postserver = finishdata;
        // With a 2-byte aad and 13-byte nonce, an empty message gives 2 + 13 + 8 = 23 bytes, which
        // this check rejects, so only non-empty messages produce a frame here.
        if(postserver == null||finishdata.length<24){
            System.out.println("......");
            return null;
        }
        return postserver;
    }

    /**
     * Same layout as encryptFinish, but message may be null. In that case no tag or ciphertext is
     * added, the frame is just aad followed by the nonce, and no minimum length is checked.
     */
    public byte[] encryptFinish1(byte[] message ,byte[] encryptnonce,byte[] aad ,byte[] key){
        byte[] finishdata;
        byte[] brighttext = null;
        if( encryptnonce == null || aad == null){
            System.out.println("....");
            return null;
        }
        if(message != null){
            brighttext = encryptdecryptdata(message,encryptnonce ,aad,false ,key);
        }
        int brighttextlength;
        if(brighttext == null){
            brighttextlength =0;
        }else{
            brighttextlength = brighttext.length;
        }
        int length = (aad.length +brighttextlength +encryptnonce.length);
        finishdata = new byte[length];
        if(length==0||(length)!=Integer.parseInt(Integer.toHexString(aad[1]).replaceAll("ffffff",""),16)){
            int forcetranstoint = Integer.parseInt(Integer.toHexString(aad[1]).replace("ffffff",""),16);
            aad[1] = (byte) Integer.valueOf(forcetranstoint).intValue();
        }

        System.arraycopy(aad,0,finishdata,0,aad.length);
        System.arraycopy(encryptnonce,0,finishdata,aad.length,encryptnonce.length);
        if(brighttextlength != 0){
            System.arraycopy(brighttext,0,finishdata,aad.length+encryptnonce.length,brighttext.length);
        }
        return finishdata;
    }




    /**
     * Parses a frame of 2-byte aad, 13-byte nonce at offset 2, 8-byte tag at offset 15 and
     * ciphertext from offset 23. It returns the plaintext only when the recomputed tag matches,
     * and null otherwise; the key must have at least 16 bytes.
     */
    public byte[] decryptFinish(byte[] message ,byte[] key){

        byte[] finishdata ;
        byte[] encrypttext = null;
        byte[] decryptnonce ;
        byte[] aad = null;
        byte[] authen ;
        if(message == null||message.length<23){
            System.out.println(".......");
            return null;
        }
        if(key==null||key.length<16){
            System.out.println(".......");
            return null;
        }

        // A frame of exactly 23 bytes leaves encrypttext null, which encryptdecryptdata rejects,
        // so this method then returns null.
        if(message.length>23){
            encrypttext = new byte[message.length -23];
            System.arraycopy(message,23,encrypttext,0,encrypttext.length);
        }

        aad = new byte[2];
        System.arraycopy(message,0,aad,0,aad.length);
        // toHexString of a negative byte gives six f digits before the two real digits, and
        // stripping them reads aad[1] as unsigned: (byte)0xC8 gives "ffffffc8", then "c8", then
        // 200. Because the whole frame length must equal this one byte, frames over 255 bytes are
        // rejected.
        int message_length = Integer.parseInt(Integer.toHexString(aad[1]).replace("ffffff",""),16);
        if(message_length!=message.length){
            System.out.println("........");
            return null;
        }
        decryptnonce = new byte[13];
        authen = new byte[8];
        System.arraycopy(message,aad.length,decryptnonce,0,decryptnonce.length);
        System.arraycopy(message,(aad.length+decryptnonce.length),authen,0,authen.length);
        // In decrypt mode the result is the recomputed tag followed by the plaintext, so its first
        // 8 bytes are split off and compared with the received tag.
        finishdata = encryptdecryptdata(encrypttext,decryptnonce ,aad,true ,key);
        if(finishdata == null){
            System.out.println(".........");
            return null;
        }
        byte[] self_auth = new byte[8];
        byte[] brighttext = new byte[finishdata.length-self_auth.length];
        System.arraycopy(finishdata,0,self_auth,0,self_auth.length);
        System.arraycopy(finishdata,self_auth.length,brighttext,0,brighttext.length);
        if(equlesByte(self_auth,authen)){
            return brighttext;
        }

        return null;
    }



    /**
     * Parses a different layout: the first 8 bytes are aad, the last 8 are the tag and the bytes
     * between are ciphertext. The nonce is the fixed array below, not read from the message, and
     * the 23-byte minimum leaves at least 7 bytes of ciphertext.
     */
    public byte[] decryptFinishTest(byte[] message ,byte[] key){

        byte[] finishdata ;
        byte[] encrypttext = null;
        byte[] brighttext ;
        byte[] decryptnonce ;
        byte[] aad ;
        byte[] authen ;
        byte[] self_auth ;
        if(message == null||message.length<23){
            System.out.println("..........");
            return null;
        }
        if(key==null||key.length<16){
            System.out.println("..........");
            return null;
        }
        // Subtracting 16 drops the 8-byte aad prefix and the 8-byte tag suffix.
        encrypttext = new byte[message.length -16];
        System.arraycopy(message,8,encrypttext,0,encrypttext.length);

        aad = new byte[8];
        System.arraycopy(message,0,aad,0,aad.length);
        decryptnonce = new byte[]{00,00,00,03,02,01 ,00,(byte)0xA0,(byte)0xA1,(byte)0xA2,(byte)0xA3,(byte)0xA4,(byte)0xA5};
        authen = new byte[8];
        System.arraycopy(message,message.length-8,authen,0,authen.length);
        finishdata = encryptdecryptdata(encrypttext,decryptnonce ,aad,true ,key);
        if(finishdata == null){
            System.out.println(":.");
            return null;
        }
        self_auth = new byte[8];
        brighttext = new byte[finishdata.length-self_auth.length];
        System.arraycopy(finishdata,0,self_auth,0,self_auth.length);
        System.arraycopy(finishdata,self_auth.length,brighttext,0,brighttext.length);
        // As in decryptFinish, a mismatched tag falls through and returns null instead of the
        // plaintext.
        if(equlesByte(self_auth,authen)){
            return brighttext;
        }
        System.out.println(":..");

        return null;
    }


    /**
     * Shared core for both directions. It returns the 8-byte tag followed by ciphertext when
     * encrypting, or by plaintext when decrypting. In both branches the tag is computed over the
     * plaintext, and null is returned if any input or intermediate step is null.
     */
    private byte[] encryptdecryptdata(byte[] message ,byte[] nonce,byte[] aad ,boolean decrypt ,byte[] key){
        byte[] authenticationiv;
        byte[] finishdata = null;
        byte[] iv_ecb ;
        byte[] iv_ctr ;
        byte[] brighttext;
        byte[] decryptdata;
        byte[] ad_ctr ;
        byte[] ecb_format;
        short message_length;
        byte[] authentication;

        if(message == null || nonce ==null || aad== null){
            System.out.println(":...");
            return null;
        }

        // Header block: the shortByte encoding of the aad length, then the aad itself, so the aad
        // must fit in the rest of the 16 bytes.
        byte[] ad_top = new byte[16];
        byte[] aad_length = GeilPublicMethod.shortByte((short)aad.length);
        if(aad_length == null){
            return null;
        }
        System.arraycopy(aad_length,0,ad_top,0,aad_length.length);
        System.arraycopy(aad,0,ad_top,aad_length.length,aad.length);
        // The message length goes through shortByte into the trailing bytes of the 0x59 length
        // block that starts the CBC-MAC.
        message_length = (short)message.length;
        ecb_format = GeilPublicMethod.shortByte(message_length);
        // ad_ctr = {0, 1} puts counter one in the last two bytes of the CTR start block; the
        // zero-counter block for masking the tag is rebuilt inside getAuthentication.
        ad_ctr = new byte[2];
        ad_ctr[1] = 1;


        iv_ecb = createIV(nonce ,(byte)0x59,ecb_format);
        iv_ctr = createIV(nonce ,(byte)0x01 ,ad_ctr);
        authenticationiv = createIV(nonce ,(byte)0x01 ,null);


        // Decryption must run CTR first, because the tag is taken over the recovered plaintext.
        if(decrypt){
            decryptdata = AESUtil.AES_CTR_Encrypt_Decrypt(message,key,iv_ctr, false);
            if(decryptdata==null){
                System.out.println(":....");
                return null;
            }
            authentication = getAuthentication(decryptdata,iv_ecb,key,ad_top,authenticationiv,nonce);
            if(authentication == null ){
                System.out.println(":.....");
                return null;
            }
            finishdata = new byte[decryptdata.length+8];
            if(authentication.length>=8){
                System.arraycopy(authentication,0,finishdata,0,authentication.length);
                System.arraycopy(decryptdata,0,finishdata,authentication.length,decryptdata.length);
            }else{
                System.out.println(":......");
            }
        }else{
            // Encryption computes the tag over the original message before CTR, so both directions
            // authenticate the same bytes.
            authentication = getAuthentication(message,iv_ecb,key,ad_top,authenticationiv,nonce);
            brighttext = encryptCTR(message,iv_ctr,key);
            if(authentication == null || brighttext == null){
                System.out.println(":.......");
                return null;
            }
            finishdata = new byte[authentication.length+brighttext.length];
            System.arraycopy(authentication,0,finishdata,0,authentication.length);
            System.arraycopy(brighttext,0,finishdata,authentication.length,brighttext.length);
        }
        return finishdata;
    }


    /**
     * Compares two byte arrays element by element. It returns false for a null input, unequal
     * lengths or the first differing byte, and also for two empty arrays, because the result only
     * becomes true after a matching byte.
     */
    private boolean equlesByte(byte[] self_aut ,byte[] server_aut){
        boolean byteequles = false;
        if(self_aut == null || server_aut == null||self_aut.length!=server_aut.length){
            return false;
        }
        for(int i=0;i<self_aut.length;i++){
            if(self_aut[i]==server_aut[i]){
                byteequles =true ;
            }else{
                return false;
            }
        }
        return byteequles;
    }

    private byte[] analysisAuthentication(byte[] encryptmessage,byte[] nonce,byte[] aad,byte[] key) {
        byte[] analysisauthentication = null;
        if ( encryptmessage == null) {
            System.out.println("..");
            return null;
        }
        if(aad == null){
            System.out.println("...");
            return null;
        }
        byte[] iv_ctr ;
        byte[] iv_ecb ;
        byte[] ad_ctr = new byte[2];
        byte[] ad_ecb = GeilPublicMethod.shortByte((short)encryptmessage.length);
        ad_ctr[1] = 1;
        byte[] brighttext;
        byte[] authen_iv;
        iv_ctr = createIV(nonce ,(byte)0x01 ,ad_ctr);
        iv_ecb = createIV(nonce ,(byte)0x59 ,ad_ecb);
        authen_iv = createIV(nonce ,(byte)0x01 ,null);
        brighttext = AESUtil.AES_CTR_Encrypt_Decrypt(encryptmessage, key ,iv_ctr, false);
        getAuthentication(brighttext,iv_ecb,key,aad,authen_iv,nonce);
        return analysisauthentication;
    }
}

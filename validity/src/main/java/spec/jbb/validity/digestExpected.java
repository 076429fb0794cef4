package spec.jbb.validity;

public class digestExpected{
   final static String COPYRIGHT = 
        "EBCjbb2005" + "," +
	"Copyright (c) 2005 Example Benchmark Consortium (EBC)" + "," +
	"All rights reserved" + "," + 
	"Copyright (c) 2005 Example Hardware Co." + "," +
	"All rights reserved" + "," +
	"Copyright (c) 1997-2005 Example Systems, Inc." +  "All rights reserved" + "," +
	"Licensed Materials - Property of EBC";
	
    // Reference digest that validity checks compare against
    byte[] digest = new byte[] {
        (byte)0x44, (byte)0x3e, (byte)0x7e, (byte)0x2d, (byte)0x58, (byte)0x2c, (byte)0xc6, (byte)0xb3, (byte)0x45, (byte)0xd6 
    };
    /**
     * Returns the field itself rather than a copy, so any caller that alters the returned bytes
     * changes what later callers on this instance receive.
     */
    public   byte[]  getArray(){return digest;};
}

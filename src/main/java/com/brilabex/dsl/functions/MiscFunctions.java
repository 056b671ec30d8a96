package com.brilabex.dsl.functions;

import com.brilabex.security.authentication.AuthenticationUtilities;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.UUID;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * This class contains the Rhino script functions that are not grouped with any other functions
 */
public final class MiscFunctions
{
    private MiscFunctions() {}

    /**
     * Generates a GUID 
     * 
     * @param cx
     * @param thisObj
     * @param args
     * @param funObj
     * @return "String", The generated GUID
     * @throws Exception
     */
    public static Object generateGUID(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
    {
        AuthenticationUtilities.validateUserSecurityContext();

        // No arguments are accepted.
        if (args.length != 0)
        {
            throw new Exception("Invalid Number of Arguments in generateGUID");
        }
                
        // Generate the new uuid
        return UUID.randomUUID().toString();    
    }

    /**
     * Pauses program execution for up to 60 seconds (in milliseconds)
     * 
     * @param cx
     * @param thisObj
     * @param args
     * @param funObj
     * @return "Integer", The pause value
     * @throws Exception
     */
    public static Object pause(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
    {
        AuthenticationUtilities.validateUserSecurityContext();
       
        // the time to pause in milliseconds
        int pauseValue = 0;
        
        if (args.length != 1)
        {
            throw new Exception("Invalid Number of Arguments in pause");
        }
            
        // Try to parse the pause value
        try
        {
            // Parsed with the default locale's integer format, so grouping separators are accepted
            // and any fractional part is ignored. For example, "1,500" gives 1500 in an English
            // locale.
            pauseValue = (NumberFormat.getIntegerInstance().parse(args[0].toString())).intValue();
            
            // Only 1 to 59999 passes; zero, negatives and values of 60000 or more are rejected.
            if ((pauseValue <= 0) || (pauseValue >= 60000))
            {
                throw new Exception("Value Was Out of Range (1-60000 milliseconds)");
            }
                        
            // Pause the current request
            Thread.sleep(pauseValue);
        }
        catch(Exception e)
        {
            // Parse failures, range failures and an interrupted sleep all surface as the same
            // exception type, with the cause's message appended.
            throw new Exception("Invalid Pause Value : " + e.getMessage());
        }
        
        // The returned value is the number of milliseconds slept.
        return pauseValue;
    }

    /**
     * This function allows you to retrieve the IP Address
     * for a given hostname.
     *
     * @param  cx
     * @param  thisObj
     * @param  args
     * @param  funObj
     * @return The IP address of the hostname
     * @throws A {@link Exception} if there is a problem.
     */
    public static Object getHostIPAddress(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
    {
        AuthenticationUtilities.validateUserSecurityContext();

        if (args.length != 1)
        {
            throw new Exception("Invalid Number of Arguments in getHostIPAddress");
        }

        String address = "";
        String hostName= args[0].toString();

        try
        {
            // Accepts a host name or a literal address. Lookup failures are rethrown with the host
            // name in the message.
            InetAddress ipAddress = InetAddress.getByName(hostName);
            address = ipAddress.getHostAddress();
        }
        catch (Exception e)
        {
            throw new Exception("Unable To Retrieve Host Address For [" + hostName + "] " + e.getMessage());
        }

        return address;
    }

    /**
     * This function allows you to retrieve the IP Address
     * for a given network adapter. The argument needs to be in the form
     * of eth0 or wlan0
     *
     * @param  cx
     * @param  thisObj
     * @param  args
     * @param  funObj
     * @return The IP address of the given Network Adapter
     * @throws A {@link Exception} if there is a problem
     */
    public static Object getAdapterIPAddress(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
    {
        AuthenticationUtilities.validateUserSecurityContext();

        if (args.length != 1)
        {
            throw new Exception("Invalid Number of Arguments in getAdapterIPAddress");
        }

        String address = "";

        try
        {
             // Adapters are matched by display name, ignoring case.
             Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();

             for (NetworkInterface netint: Collections.list(nets))
             {
                  if(netint.getDisplayName().equalsIgnoreCase(args[0].toString()))
                  {
                      Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();

                       // If the adapter has several addresses, only the last one enumerated is
                       // kept.
                       for (InetAddress inetAddress: Collections.list(inetAddresses))
                       {
                          address = inetAddress.toString().substring(1);
                       }
                  }
             }
        }
        catch (SocketException e) {}

        // An unknown adapter name or a SocketException gives an empty string instead of an error.
        return address;
    }

    /**
     * This function allows you to format a number using a format string. 
     * The format string uses the same rules as java.text.DecimalFormat. 
     * For example "0.00" would result in this function returning a string with only two decimal places.
     *
     * @param  cx
     * @param  thisObj
     * @param  args
     * @param  funObj
     * @return The formatted result
     * @throws A {@link Exception} if there is a problem
     */
    public static Object formatNumber(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
    {
        AuthenticationUtilities.validateUserSecurityContext();

        if (args.length != 2)
        {
            throw new Exception("Invalid Number of Arguments in formatNumber");
        }

        // The value comes first and the pattern second. DecimalFormat throws
        // IllegalArgumentException for a pattern it cannot parse.
        DecimalFormat myFormatter = new DecimalFormat(args[1].toString());
        return myFormatter.format(args[0]);
    }
    
}

/*
 * Builds a one-line text form of an object, such as SecurityClaims [userid: u1, password:
 * ********], by appending label and value pairs to one StringBuilder. The constructors write the
 * name and opening bracket, each append writes a separator and label through label() followed by
 * the value, and toString adds the closing bracket.
 */
package com.brilabex.communications.common;

public final class ObjectToString
{
    private StringBuilder buf;
    /**
     * True until the first labeled entry is written, so that entry gets no leading comma.
     */
    private boolean first;

    public ObjectToString()
    {
        this("");
    }

    public ObjectToString(String className)
    {
        if (className != null && className.length() > 0)
        {
            buf = new StringBuilder(className).append(" [");
        }
        else
        {
            // A null or empty class name leaves just " [" with its leading space.
            buf = new StringBuilder().append(" [");
        }
        first = true;
    }
    
    public ObjectToString(Object obj)
    {
        // Uses the simple class name, so package names are dropped; a null obj fails with
        // NullPointerException.
        this(obj.getClass().getSimpleName());
    }

    public ObjectToString append(String label, boolean value)
    {
        label(label).append(value);

        return this;
    }

    public ObjectToString append(String label, char value)
    {
        label(label).append(value);

        return this;
    }

    public ObjectToString append(String label, double value)
    {
        label(label).append(value);

        return this;
    }

    public ObjectToString append(String label, float value)
    {
        label(label).append(value);

        return this;
    }

    public ObjectToString append(String label, int value)
    {
        label(label).append(value);

        return this;
    }

    public ObjectToString append(String label, long value)
    {
        label(label).append(value);

        return this;
    }

    public ObjectToString append(String label, Object value)
    {
        label(label).append(value);

        return this;
    }

    public ObjectToString append(String label, String value)
    {
        label(label).append(value);

        return this;
    }
    
    public ObjectToString append(Object value)
    {
        // An unlabeled value goes through the empty-label branch of label(), which writes only a
        // comma separator.
        label("").append(value);
        
        return this;
    }

    private StringBuilder label(String label)
    {
        if (label != null && label.length() > 0)
        {
            if (first)
            {
                buf.append(label).append(": ");
                first = false;
            }
            else
            {
                buf.append(", ").append(label).append(": ");
            }
        }
        else
        {
            // An empty or null label writes ", " even for the first entry and leaves first
            // unchanged.
            buf.append(", ");
        }
        return buf;
    }

    @Override
    public String toString()
    {
        return buf.append("]").toString();
    }
}

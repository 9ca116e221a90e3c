/*
 * A fixed set of numeric result codes, each with a lower-case text description. SUCCESS is 0 and
 * each error has a distinct negative code from -1 to -14. getCode exposes the number, and toString
 * gives the text.
 */
package tr.com.obbetec.core.util;

public class ResponseCodes
{
	public enum ErrorCode
	{
		/**
		 * Each constant overrides toString, so string concatenation gives "success" while name()
		 * still returns "SUCCESS".
		 */
		SUCCESS(0)
		{
			@Override
			public String toString()
			{
				return "success";
			}

		},
		GENERIC_ERROR(-1)
		{
			@Override
			public String toString()
			{
				return "generic error";
			}
		},
		LOGIN_REQUIRED(-2)
		{
			@Override
			public String toString()
			{
				return "login required";
			}
		},
		LOGIN_FAILED(-3)
		{
			@Override
			public String toString()
			{
				return "login failed";
			}
		},
		ALREADY_LOGGED_IN(-4)
		{
			@Override
			public String toString()
			{
				return "already logged in";
			}
		},
		ENTITY_NOT_FOUND(-5)
		{
			@Override
			public String toString()
			{
				return "entity not found";
			}
		},
		INVALID_PARAMETER_FORMAT(-6)
		{
			@Override
			public String toString()
			{
				return "invalid parameter format";
			}
		},
		MISSING_PARAMETER(-7)
		{
			@Override
			public String toString()
			{
				return "missing parameter";
			}
		},
		INVALID_PARAMETER_VALUE(-8)
		{
			@Override
			public String toString()
			{
				return "invalid parameter value";
			}
		},
		STREAM_COULD_NOT_START(-9)
		{
			@Override
			public String toString()
			{
				return "stream could not start";
			}
		},
		NO_PROCESS_FOUND(-10)
		{
			@Override
			public String toString()
			{
				return "no process found";
			}
		},
		RECORD_COULD_NOT_START(-11)
		{
			@Override
			public String toString()
			{
				return "record could not start";
			}
		},
		STREAM_ALREADY_OPEN(-12)
		{
			@Override
			public String toString()
			{
				return "stream already open";
			}
		},
		STREAM_ALREADY_CLOSED(-13)
		{
			@Override
			public String toString()
			{
				return "stream already closed";
			}
		},
		EMAIL_ALREADY_EXIST(-14)
        {
            @Override
            public String toString()
            {
                return "email already exist";
            }
        };


		/**
		 * Set once per constant; in the present order it equals minus the ordinal, so LOGIN_FAILED
		 * (ordinal 3) has code -3.
		 */
		private final int	code;

		private ErrorCode(int code)
		{
			this.code = code;
		}

		/**
		 * Reads the stored field rather than the ordinal, so reordering the constants does not
		 * change the codes clients see.
		 */
		public int getCode()
		{
			return code;
		}
	}
}

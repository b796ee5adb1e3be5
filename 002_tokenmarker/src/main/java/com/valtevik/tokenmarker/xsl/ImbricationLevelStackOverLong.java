package com.valtevik.tokenmarker.xsl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stack of imbrication levels of the TVT activation activating rule.<br>
 * Symbolic value stored on one byte.<br>
 * Can handle up to 7 imbrication levels.
 */
public class ImbricationLevelStackOverLong implements Cloneable{
	
	private final static Logger logger = LoggerFactory.getLogger(
			ImbricationLevelStackOverLong.class.getName());
	
	/**
	 * The beginning of the long integer contains the stack entry length.<br> 
	 * The others are each stack entry, each of which contains one imbrication level value.
	 */
	protected long bits = 0;

	/**
	 * The number of bytes in the long value. 
	 */
	private final static int MAX_BITS = Long.BYTES;

	/**
	 * The maximum number of stack entries.
	 */
	private final static int MAX_STACK_LENGTH = MAX_BITS - 1;

	
	/**
	 * The top byte holds the entry count; with eight bytes in a long this leaves seven entry
	 * slots.
	 */
	private final static long BIT_MASK_STACK = 0xFF00000000000000L;
	
	/**
	 * Negation of BIT_MASK_STACK, used to clear the length byte before a new length is written.
	 */
	private final static long BIT_MASK_STACK_NEGATED = 0x00FFFFFFFFFFFFFFL;

	/**
	 * Entry i (1-based) is read by shifting right 8 * (7 - i) bits, so entry 1 sits in bits 48..55
	 * and entry 7 in bits 0..7.
	 */
	private final static int OFFSET1 = 8;
	
	private final static int OFFSET2 = 2* OFFSET1;
	
	private final static int OFFSET3 = 3* OFFSET1;
	
	private final static int OFFSET4 = 4* OFFSET1;
	
	private final static int OFFSET5 = 5* OFFSET1;
	
	private final static int OFFSET6 = 6* OFFSET1;
	
	private final static int OFFSET7 = 7* OFFSET1;

	/**
	 * List of bit masks for all stack entries.
	 */
	private final static long [] BIT_MASK_STACK_ENTRIES = new long [] {            
		0xFF000000000000L, 
		0x00FF0000000000L, 
		0x0000FF00000000L, 
		0x000000FF000000L, 
		0x00000000FF0000L, 
		0x0000000000FF00L, 
		0x00000000000FFL}; 

	/**
	 * List of negated bit masks for all stack entries.
	 */
	private final static long [] BIT_MASK_STACK_ENTRIES_NEGATED = new long [] {            
		0xFF00FFFFFFFFFFFFL, 
		0xFFFF00FFFFFFFFFFL, 
		0xFFFFFF00FFFFFFFFL, 
		0xFFFFFFFF00FFFFFFL, 
		0xFFFFFFFFFF00FFFFL, 
		0xFFFFFFFFFFFF00FFL, 
		0xFFFFFFFFFFFFFF00L}; 

	/**
	 * Default hash code.
	 */
	private final static int HASH_CODE = 17;


	/**
	 * The long is taken as is; a length byte above seven would index past the mask arrays.
	 */
	public ImbricationLevelStackOverLong(long bits) {
		super();
		this.bits = bits;
	}

	/**
	 * Pop the top of the stack. 
	 * @return Previous top of stack or null (if stack was empty).
	 */
	private ImbricationLevel pop() {
		/*
		 * Get stack length.
		 */
		byte stackLen = (byte) ((bits & BIT_MASK_STACK)>>>56);

		// An empty stack returns null rather than failing, so callers must check the result.
		if (stackLen > 0) {
			/*
			 * Get top of the stack value.
			 */
			byte s = (byte) ((( bits & BIT_MASK_STACK_ENTRIES[stackLen -1] ) >>> OFFSET1 * (MAX_STACK_LENGTH - stackLen )));
			/*
			 * Remove top of stack.
			 */
			stackLen --;
			// Clears only the length byte; the popped entry's byte is left in place and is
			// overwritten by the next push.
			bits &= BIT_MASK_STACK_NEGATED;
			/*
			 * Decrease stack length.
			 */
			bits |= ((long)stackLen) << 8 * (MAX_BITS - 1); // offset must be 56
			return new ImbricationLevel(s);
		}else {
			return null;
		}
	}
	
	/**
	 * Get top of imbrication levels stack, but do not pop the top.
	 * @return Top of stack or null (if stack is empty).
	 */
	public ImbricationLevel getImbricationLevel() {
		/*
		 * Get stack length.
		 */
		byte stackLen = (byte) ((bits & BIT_MASK_STACK)>>>56);

		if (stackLen > 0) {
			/*
			 * Get top of the stack value.
			 */
			byte s = (byte) ((( bits & BIT_MASK_STACK_ENTRIES[stackLen -1] ) >>> OFFSET1 * (MAX_STACK_LENGTH - stackLen )));
			return new ImbricationLevel(s);
		}else {
			return null;
		}
	}
	
	/**
	 * Adds new imbrication level on top of the stack.
	 * @param enabled TVT activation flag.
	 */
	public void addNewImbricationLevel(boolean enabled) {
		push(new ImbricationLevel(enabled));
	}
	
	/**
	 * Get stack length.
	 * @return The number of entries on the stack.
	 */
	byte getStackLen() {
		return (byte) ((bits & BIT_MASK_STACK)>>>56);
	}
	
	/**
	 * Increase imbrication level on the stack top, if exists. 
	 */
	public void increaseImbricationLevel() {
		if (logger.isDebugEnabled()) {
			logger.debug("About 2 increase: " + toString());
		}
		
		/*
		 * Get stack length.
		 */
		byte stackLen = (byte) ((bits & BIT_MASK_STACK)>>>56);

		if (stackLen > 0) {
			/*
			 * Get top of the stack value.
			 */
			byte s = (byte) (( bits & BIT_MASK_STACK_ENTRIES[stackLen -1] ) >>> OFFSET1 * (MAX_STACK_LENGTH - stackLen ));			
			s = new ImbricationLevel(s).increase().getByteValue();
			bits &= BIT_MASK_STACK_ENTRIES_NEGATED[stackLen -1];
			// Shift 8 * (8 - stackLen - 1) equals the read shift 8 * (7 - stackLen), so the write
			// goes back to the same slot.
			bits |= ( ((long)s) << 8 * (MAX_BITS - stackLen - 1));
			if (logger.isDebugEnabled()) {
				logger.debug("After increase: " + toString());
			}
		}else {
			// Increasing with no entry on the stack is logged and ignored.
			logger.error("No imbrication level to increase!" + toString());
		}
		
	}
	
	/**
	 * Decrease imbrication level from the imbrication levels stack top.
	 * If the new level actually becomes zero, remove it from the stack.
	 */
	public void decreaseImbricationLevel() {
		if (logger.isDebugEnabled()) {
			logger.debug("About 2 decrease: " + toString());
		}
		
		/*
		 * Get stack length.
		 */
		byte stackLen = (byte) ((bits & BIT_MASK_STACK)>>>56);

		if (stackLen > 0) {
			/*
			 * Get top of the stack value.
			 */
			byte s = (byte) (( bits & BIT_MASK_STACK_ENTRIES[stackLen -1] ) >>> OFFSET1 * (MAX_STACK_LENGTH - stackLen ));			
			ImbricationLevel il = new ImbricationLevel(s).decrease();
			// A level that drops to zero is popped instead of being stored, so no stored entry
			// holds level zero.
			if (il.getLevel() == 0) {
				pop();
				if (logger.isDebugEnabled()) {
					logger.debug("Removed imbrication from stack !");
				}
			}else {
				s = il.getByteValue();
				bits &= BIT_MASK_STACK_ENTRIES_NEGATED[stackLen -1];
				bits |= ( ((long)s) << 8 * (MAX_BITS - stackLen - 1)); 
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("After decrease: " + toString());
			}
		}else {
			logger.error("No imbrication level to decrease!");
		}
	}


	private void push(ImbricationLevel level) {
		if (logger.isDebugEnabled()) {
			logger.debug("About 2 push: " + toString());
			logger.debug("About 2 push: " + Long.toBinaryString(level.getByteValue()));
		}
		
		/*
		 * Stack (array) length.
		 */
		byte stackLen = (byte) ((bits & BIT_MASK_STACK)>>>56);

		// At seven entries a push is logged and dropped, so deeper nesting is not tracked.
		if (stackLen < MAX_STACK_LENGTH) {
			stackLen ++; 
			/*
			 * Add top of stack value
			 */
			bits &= BIT_MASK_STACK_ENTRIES_NEGATED[stackLen -1];
			bits |= ((long)level.getByteValue()) << 8 * (MAX_BITS - stackLen - 1);
			/*
			 * Store new stack (array) length.
			 */
			bits &= 0x00FFFFFFFFFFFFFFL;
			bits |= ((long)stackLen) << 8 * (MAX_BITS - 1); // 7 * 8
			
			if (logger.isDebugEnabled()) {
				logger.debug("After push: " + toString());
			}
		}else {
			logger.error("Imbrication level stack overflow.");
		}
	}

	/**
	 * @return <code>true</code> if the stack is not empty, <code>false</code> otherwise.
	 */
	public boolean isActive() {
		// True whenever the length byte is nonzero, whatever the entries hold.
		return ((bits & BIT_MASK_STACK)>>>56) > 0;
	}
	
	/**
	 * @return TVT activation for the top of stack imbrication level.
	 */
	public boolean isEnabled() {
		ImbricationLevel imbricationLevel = getImbricationLevel();
		return null != imbricationLevel ?  imbricationLevel.isEnabled() : false;
	}

	@Override
	public String toString() {
		byte stackLen = (byte) ((bits & BIT_MASK_STACK)>>>56);
		StringBuilder sb = new StringBuilder("{ sl = ").append(stackLen).append(", stack = [ ");
		for (int i=1; i<=stackLen; i++) {
			byte s = (byte) (( bits & BIT_MASK_STACK_ENTRIES[i -1] ) >>> OFFSET1 * (MAX_STACK_LENGTH - i ));			
			sb.append(s).append(", ");
		}
		sb.append("]}");
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ImbricationLevelStackOverLong) {
			ImbricationLevelStackOverLong lsw = (ImbricationLevelStackOverLong)obj;
			return this.bits == lsw.bits;
		}
		return false;
	}

	/**
	 * Copies only the long, so the clone and the original change independently.
	 */
	@Override
	public Object clone() {
		return new ImbricationLevelStackOverLong(this.bits);
	}
	
	/**
	 * A fixed hash stays consistent with equals on bits, but every instance lands in the same hash
	 * bucket.
	 */
	@Override
	public int hashCode() {
		return HASH_CODE;
	}
}

/*
 * Collects ValueHolderContainer objects in insertion order and guards every access with the list's
 * own lock. getValueHolderContainerArr returns an array snapshot, so callers can iterate it while
 * other threads keep adding.
 */
package net.fennetro.android.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the ValueHolderContainers of a number range, thread safe. 
 */
public class ValueHolderNumberRange {

	private List<ValueHolderContainer> valueHolderContainerList = new ArrayList<ValueHolderContainer>(); 
	
	public void addValueHolderContainer(ValueHolderContainer vhc) {
		synchronized (this.valueHolderContainerList) {
			this.valueHolderContainerList.add(vhc);
		}
	}
	
	
	public ValueHolderContainer[] getValueHolderContainerArr() {
		synchronized (this.valueHolderContainerList) {
			// Sizing and copying happen under the same lock, so the array length always matches
			// the list.
			return this.valueHolderContainerList.toArray(new ValueHolderContainer[this.valueHolderContainerList.size()]);
		}
	}
	
	
	public int size() {
		synchronized (this.valueHolderContainerList) {
			return this.valueHolderContainerList.size();
		}		
	}
}

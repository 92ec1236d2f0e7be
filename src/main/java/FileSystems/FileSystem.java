/*
 * Describes a file system's sector range and keeps its blocks of sectors ordered by starting LBA.
 */
package FileSystems;

import Common.BlockOfSectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class FileSystem {
	
	protected final ArrayList<BlockOfSectors> __BlockList;
	protected final long __StartSector;
	protected final long __SectorCount;
	
	public FileSystem(long startSector, long sectorCount) {
		__StartSector = startSector;
		__SectorCount = sectorCount;
		__BlockList = new ArrayList<BlockOfSectors>();
	}
	
	public void AddBlock(BlockOfSectors block) {			
		if (block == null)
			throw new IllegalArgumentException("block");		

		// A new block goes after every block whose LBA is less than or equal, so equal LBAs keep
		// arrival order. With LBAs 0, 100, 100, 500, a new 100 lands at index 3.
		int addIndex = 0;
		while (addIndex < __BlockList.size() && __BlockList.get(addIndex).LBA() <= block.LBA())
			addIndex++;		
		
		__BlockList.add(addIndex, block);
	}
	
	/**
	 * This is a read-only view, not a copy, so later AddBlock calls show through it.
	 */
	public Collection<BlockOfSectors> BlockList() {			
		return Collections.unmodifiableCollection(__BlockList);
	}
	
	public final long SectorCount() {
		return __SectorCount;
	}
	
	public final long StartSector() {
		return __StartSector;
	}
}

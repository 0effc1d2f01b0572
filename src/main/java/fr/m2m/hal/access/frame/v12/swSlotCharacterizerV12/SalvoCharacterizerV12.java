/*
 * Parses a salvo of a software slot: a salvo id, a 12-byte gain block, a data type that must be 0,
 * an image count and then the images laid end to end. Each image is handed to
 * ImageCharacterizerV12, and its size gives the next image's start. Each image is stored twice: by
 * id for lookup, and by its characteristics object for its offset from the salvo start. The
 * getters answer from these two maps and the recorded sizes.
 */
package fr.m2m.hal.access.frame.v12.swSlotCharacterizerV12;

import fr.cea.impact.core.utils.maths.MathUtil;
import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.swSlot.IImageCharacteristics;
import fr.m2m.hal.access.frame.swSlot.ISalvoCharacteristics;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Set;

public class SalvoCharacterizerV12 extends ACharacterizer implements ISalvoCharacteristics
{
    
    public static ISalvoCharacteristics characterizeSalvo(ByteBuffer salvo)
    {
        SalvoCharacterizerV12 characterizer = new SalvoCharacterizerV12();
        
        int begin = salvo.position();
        int position = begin;
        
        characterizer.salvoId = salvo.getShort(position);
        position += 2;

        // This is the buffer's absolute position, whereas the image offsets below are taken
        // relative to begin.
        characterizer.gainAddress = position;
        salvo.getInt(position); //Gain Analog
        position += 4;
        salvo.getInt(position); //Gain Numerique 1
        position += 4;
        salvo.getInt(position); //Gain Numerique 2
        position += 4;
        characterizer.gainSize = position - characterizer.gainAddress;
        
        
        int type = salvo.getShort(position);    // Data Type
        position += 2;
        // Only data type 0 is handled; any other value throws UnsupportedOperationException.
        if (type == 0x0000)
        {
            int imageCount = salvo.getShort(position);
            position += 2;
            
            characterizer.imageCharacteristicsMap = new HashMap<>(imageCount);
            characterizer.imageAddressMap = new HashMap<>(imageCount);
            
            // The first image starts 18 bytes into the salvo: 2 for the id, 12 for the gains, 2
            // for the type and 2 for the count.
            for (@SuppressWarnings("unused") Integer integer : MathUtil.count(imageCount))
            {
                IImageCharacteristics imageInfo = ImageCharacterizerV12.characterizeImage(subBufferView(salvo, position));
                characterizer.imageAddressMap.put(imageInfo, position - begin);
                // A repeated image id replaces the earlier entry in this map, so only the last
                // image with that id can be looked up by id.
                characterizer.imageCharacteristicsMap.put(imageInfo.getImageId(), imageInfo);
                position += imageInfo.getImageSize();
            }
            
            characterizer.salvoSize = position - begin; 
        } else 
        {
            throw new UnsupportedOperationException();
        }
        
        return characterizer;
    }

    private HashMap<Integer, IImageCharacteristics> imageCharacteristicsMap;
    private HashMap<IImageCharacteristics, Integer> imageAddressMap;
    private int salvoId;
    private int gainAddress;
    private int gainSize;
    private int salvoSize;

    @Override
    public boolean hasGainData()
    {
        return true;
    }

    @Override
    public int getGainDataAddress()
    {
        return gainAddress;
    }

    @Override
    public int getGainDataSize()
    {
        return gainSize;
    }

    @Override
    public IImageCharacteristics getImageCharacteristics(int imageId)
    {
        return imageCharacteristicsMap.get(imageId);
    }
    
    @Override
    public Integer getSalvoId()
    {
        return salvoId;
    }
    
    @Override
    public int getSalvoSize()
    {
        return salvoSize;
    }

    @Override
    public int getImageAddress(int imageId)
    {
        // For an unknown id both lookups give null, and unboxing that null to int throws
        // NullPointerException.
        return imageAddressMap.get(imageCharacteristicsMap.get(imageId));
    }

    @Override
    public int getImageSize(int imageId)
    {
        // An unknown id throws NullPointerException here as well.
        return imageCharacteristicsMap.get(imageId).getImageSize();
    }

	@Override
	public Set<Integer> getImageIds()
	{
		// This returns the map's live key view, in no defined order.
		return imageCharacteristicsMap.keySet();
	}

	@Override
	public float extractGainAna(ByteBuffer gainData)
	{
		// Gains are ints in hundredths, so 1250 reads as 12.5; the offsets follow the three-int
		// gain block.
		return gainData.getInt(0)/100f;
	}

	@Override
	public float extractGainNum1(ByteBuffer gainData)
	{
		return gainData.getInt(4)/100f;
	}

	@Override
	public float extractGainNum2(ByteBuffer gainData)
	{
		return gainData.getInt(8)/100f;
	}
    
}

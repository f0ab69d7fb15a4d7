/*
 * Holds one room's data: its background, each piece's image and silhouette resource ids looked up
 * by name through the language service, each piece's position, its sounds and the pieces shown
 * already placed.
 */
package obdavik.smart.tech.baby.puzzles.services;

import android.util.Pair;

import com.obdavik.tech.general.utils.LanguageService;

import java.util.Arrays;
import java.util.List;

public class RoomObjectsData {

    public Integer m_bg;
    /**
     * 1-based piece numbers shown already placed; null means none.
     */
    public Integer[] m_fixedPositions;
    public Integer[] m_sounds;

    public Integer[] m_images;
    public Integer[] m_shadows;
    public List<Pair<Integer, Integer>> m_positions;

    public RoomObjectsData(Integer bg, String imageNameStem, List<Pair<Integer, Integer>> positions, Integer[] sounds, LanguageService languageService){
        m_bg = bg;
        m_positions = positions;
        m_sounds = sounds;
        m_fixedPositions = null;
        // The number of pieces comes from positions; piece 2 uses the names ending in 5 and 6.
        m_images = new Integer[m_positions.size()];
        m_shadows = new Integer[m_positions.size()];
        for(int x = 0; x < m_images.length; ++x){
            // Images use odd numbers, their shadows the following even ones
            String imageName =imageNameStem + Integer.toString(2*x + 1);
            m_images[x] = languageService.image(imageName);
            String shadowName = imageNameStem + Integer.toString(2 * (x + 1));
            m_shadows[x] = languageService.image(shadowName);
        }
    }

    public void SetFixed(Integer[] fixedPositions){
        // Keeps its own copy, so later changes to the caller's array do not change which pieces
        // are fixed.
        m_fixedPositions = Arrays.copyOf(fixedPositions, fixedPositions.length);
    }
}

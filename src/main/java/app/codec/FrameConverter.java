package app.codec;

/**
 * 摄像头预览帧的转换: 后置摄像头的NV21横向画面顺时针旋转90度为竖向(宽高互换, 编码器按 height x width 创建)
 */
public class FrameConverter {

	public static byte[] convert(byte[] data, int width, int height) {
		int frameSize = width * height;
		byte[] out = new byte[frameSize * 3 / 2];
		int i = 0;
		//Y
		for (int x = 0; x < width; x++) {
			for (int y = height - 1; y >= 0; y--) {
				out[i++] = data[y * width + x];
			}
		}
		//VU交错, 每两行/两列一组
		for (int x = 0; x < width; x += 2) {
			for (int y = height / 2 - 1; y >= 0; y--) {
				out[i++] = data[frameSize + y * width + x];
				out[i++] = data[frameSize + y * width + x + 1];
			}
		}
		return out;
	}
}

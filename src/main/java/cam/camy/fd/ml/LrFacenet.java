package cam.camy.fd.ml;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.metadata.MetadataExtractor;
import org.tensorflow.lite.support.model.Model;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public final class LrFacenet {
  public final Model model;

  /** Inputs & outputs */
  /** Buffer holder. */
  public class Outputs {
    public TensorBuffer outputFeature0;

    public Outputs(Model model) {
      // Get the shape of the output tensor.
      int[] outputShape0 = model.getOutputTensorShape(0);

      // Creates the output tensor.
      outputFeature0 =
          TensorBuffer.createFixedSize(outputShape0, DataType.FLOAT32);
    }

    /* Get the float value from output feature0 tensor */
    public TensorBuffer getOutputFeature0AsTensorBuffer() {
      return outputFeature0;
    }


    /**
     * Returns a map containing all the output tensors. The key inside the map is an index. The value
     * is the tensor buffer. We use it to pass outputs to the TFLite runtime via its API.
     */
    public final Map<Integer, Object> getBuffer(){
      Map<Integer, Object> outputs = new HashMap<>();
      // Key 0 is the model's first output tensor; inference writes results directly into this
      // buffer.
      outputs.put(0, outputFeature0.getBuffer());
      return outputs;
    }
  }

  /** Creates LrFacenet instance */
  public static LrFacenet newInstance(Context context, Model.Options options) throws IOException {
    return new LrFacenet(context, options);
  }

  /** Creates LrFacenet instance with the model, and metadata is optional */
  public LrFacenet(Context context, Model.Options options) throws IOException {
    // Loads the bundled model by this file name; an unreadable file raises IOException.
    model = Model.createModel(context, "lr_facenet.tflite", options);

    // Retrieves the optional metadata
    new MetadataExtractor(model.getData());
  }

  public LrFacenet.Outputs process(TensorBuffer data) {
    // A new output buffer on every call, so earlier results are never overwritten.
    LrFacenet.Outputs outputs = new LrFacenet.Outputs(model);
    // The input buffer must match the model's input tensor shape and type.
    Object[] inputArray = {data.getBuffer()};

    // map output
    Map<Integer, Object> outputMap = outputs.getBuffer();

    // Run inference.
    model.run(inputArray, outputMap);

    return outputs;
  }
}

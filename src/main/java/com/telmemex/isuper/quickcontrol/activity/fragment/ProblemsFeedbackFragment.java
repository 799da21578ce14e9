/*
 * Shows the feedback layout and answers a press of its button with a short thank-you toast; no
 * feedback content is read or sent.
 */
package com.telmemex.isuper.quickcontrol.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import com.telmemex.isuper.quickcontrol.R;

public class ProblemsFeedbackFragment extends BaseFragment {
	private static final String TAG = "ProblemsFeedbackFragment";
	
	/**
	 * Shared single instance; newInstance creates it once, and later calls only overwrite its
	 * section number.
	 */
	public static ProblemsFeedbackFragment fragment = null;
	private Button problemFeedback;
	/**
	 * Set by newInstance and returned by getSectionNumber; nothing else in the class reads it.
	 */
	private int sectionNumber;

	public static ProblemsFeedbackFragment newInstance(int sectionNumber) {
	
		if (fragment == null) {
			fragment = new ProblemsFeedbackFragment();
		}
		fragment.setSectionNumber(sectionNumber);
		return fragment;
	}

	public int getSectionNumber() {
		return sectionNumber;
	}

	public void setSectionNumber(int sectionNumber) {
		this.sectionNumber = sectionNumber;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.problems_feedback, container, false);
		
		problemFeedback = (Button) view.findViewById(R.id.problem_feedback);

		// The toast text comes from the feedback_thanks string resource.
		problemFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), 
						getActivity().getResources().getString(R.string.feedback_thanks), 
						Toast.LENGTH_SHORT).show();
			}


		});
		return view;
	}

	public void onRadioButtonClicked(View view) {
		((RadioButton) view).isChecked();

		switch (view.getId()) {
		default:
			break;
		}
	}

}
